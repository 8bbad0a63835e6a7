/*
 * Hosts a Cocos2d-x game whose engine lives in the "game" native library, and bridges that engine
 * to Android UI, manifest metadata and an external SDK through mostly static methods. onCreate
 * must run first: it sets actInstance, which nearly all static bridge methods dereference. It also
 * stacks a full-screen web layer under a white logo overlay, reads config from assets and
 * initialises Matrix. Calls that touch views or the SDK are posted to the UI thread, and login
 * results go back to native code on the GL thread through onLoginRet. An embedded WebView is
 * created by displayWebView, driven by updateURL and torn down by removeWebView, and its
 * file-chooser results return through onActivityResult.
 */
package org.cocos2dx.qdhssg;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.matrix.Matrix;
import com.calmero.utils.SdkInterface;
import com.ixtalor.sgmj.sdk360.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class game extends Cocos2dxActivity
{
    /**
     * Assigned in onCreate; static methods called before that throw NullPointerException.
     */
    public static game actInstance;

    /**
     * Integer codes per target; getSDKType falls back to androidNone's 0 when the SDK_TYPE
     * metadata is absent.
     */
    enum TargetSDK
    {
        android3K(10001),
        androidDJ(10006),
        androidMP(10016),
        androidYD(10017),
        androidZD(10018),
        androidJD(10021),
        androidXL(10026),
        androidJF(10030),
        androidLY(10034),
        androidE7(10037),
        androidAY(10039),
        androidYX(10040),
        android3G(10042),
        androidCG(10045),
        androidNone(0);

        private int value = 0;
        private TargetSDK(int val){
            this.value = val;
        }

        public int value(){
            return value;
        }

    };

    /**
     * Full-screen container added in onCreate; WebViews from displayWebView are placed inside it.
     */
    private LinearLayout m_webLayout;
    /**
     * Null until displayWebView runs and again after removeWebView, which makes updateURL a no-op.
     */
    private WebView m_webView;
    /**
     * White logo overlay; set to null once closeLogo's fade finishes.
     */
    private LinearLayout m_loading;
    /**
     * First line of assets/sourceid.dat, returned by getSDKCode; null if the file is empty.
     */
    private static String m_fromid = "";
    private static String m_serverid = "";

    /**
     * Pending file-chooser callback from the WebView, kept until onActivityResult delivers a
     * result.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Request code that lets onActivityResult recognise the chooser's result.
     */
    private int FILECHOOSER_RESULTCODE = 10028;
	/**
	 * Value of the exit_text key in assets/gameconf.txt.
	 */
	private String m_exittext = "";

    static {
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // From API 9 the sensor variant allows either landscape direction.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        actInstance = this;

        // 添加Web层
        m_webLayout = new LinearLayout(this);
        // Added before the logo overlay, so the overlay, added later, draws on top of any WebView.
        LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        this.addContentView(m_webLayout, webViewLayoutParams);

        getGameConfig();
        // add logo
        m_loading = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        this.addContentView(m_loading, layoutParams);
        m_loading.setBackgroundColor(Color.WHITE);
        ImageView iv = new ImageView(this);
        m_loading.addView(iv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageResource(R.drawable.logo);
        // SDK初始化
        initSDK();
    }

    /**
     * Each asset is read in its own try block, so a missing or bad sourceid.dat does not stop
     * gameconf.txt from loading; failures are only printed.
     */
    private void getGameConfig()
    {
        // sourceid
        try
        {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open("sourceid.dat"));
            BufferedReader bufReader = new BufferedReader(inputReader);
            LineNumberReader reader = new LineNumberReader(bufReader);
            String s = reader.readLine();
            m_fromid = s;
            reader.close();
            bufReader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // gameconf
        try
        {
            InputStreamReader inputReader = new InputStreamReader(getResources().getAssets()
                    .open("gameconf.txt"));
            BufferedReader bufReader = new BufferedReader(inputReader);
            LineNumberReader reader = new LineNumberReader(bufReader);
            String line = "";
			String[] strArray = null;
            // Lines are split on "=": "exit_text=Bye" sets "Bye", a value like "a=b" keeps only
            // "a", a later exit_text line overrides an earlier one, and an "exit_text" line
            // without "=" throws and ends the loop through the catch.
            while ((line = reader.readLine()) != null)
            {
                strArray = line.split("=");

                if("exit_text".equals(strArray[0]))
                {
                    m_exittext = strArray[1];
                }
            }

            reader.close();
            bufReader.close();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initSDK()
    {
        // The APPID value is only logged here.
        String newappid = getMetaData("APPID");
        Log.d("INIT","APPID=" + newappid);

        Matrix.init(this, true, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                //do nothing
            }
        });


    }

    /**
     * Returns the manifest meta-data value for key as text, so an integer entry 5 yields "5"; a
     * missing key or no meta-data yields "".
     */
    public String getMetaData(String key){
        Object value = null;

        PackageManager packageManager = getPackageManager();

        ApplicationInfo applicationInfo;

        try {
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                value = applicationInfo.metaData.get(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(
                    "Could not read the name in the manifest file.", e);
        }
        if (value == null) {
            value = "";
        }
        return value.toString();
    }

    /**
     * Returns "" when the version name is null or empty or the lookup fails.
     */
    public String getAppVersionName() {
        String versionName = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = true;

        // The back key is always consumed (true for both down and up), so the default finish never
        // runs; only the first down event, with repeat count 0, starts the exit flow, so holding
        // the key does not repeat it.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode())
        {
            // 处理手机版返回事件
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                exit();
            }
        }
        else
        {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    boolean isExit;
    /**
     * Any message delivered to this handler clears isExit.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    public void exit()
    {
        showExitPage();
    }

    /**
     * Static so native code can trigger the SDK's exit flow; the SDK call is posted to the UI
     * thread.
     */
    public static void showExitPage()
    {
        actInstance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SdkInterface.doSdkExit(actInstance);
            }
        });
    }

    /**
     * Matrix cleanup must come first, since nothing runs after the process is killed.
     */
    public static void exitGame()
    {
        beforeDestory();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static Object getJavaActivity()
    {
        return actInstance;
    }

    public static int getAvailMemory()
    {
        ActivityManager am = (ActivityManager) actInstance.getSystemService(Context.ACTIVITY_SERVICE);// 获得系统里可用内存，单位Byte
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();// 获得系统可用内存信息
        am.getMemoryInfo(mi);

        // Bytes to whole megabytes by integer division: 1,610,612,736 bytes gives 1536.
        return (int) (mi.availMem / (1024 * 1024));// mi.availMem; 当前系统的可用内存
    }

    /**
     * Native code may call from its own thread, so all view work is posted to the UI thread; x, y,
     * width and height become pixel margins and size inside m_webLayout.
     */
    public void displayWebView(final int x, final int y, final int width, final int height)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_webView = new WebView((Cocos2dxActivity) getJavaActivity());
                m_webLayout.addView(m_webView);
                // addView without params gives the child LinearLayout default params, so this cast
                // holds.
                LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) m_webView
                        .getLayoutParams(); // 取控件当前的布局参数
                linearParams.leftMargin = x;
                linearParams.topMargin = y;
                linearParams.width = width;
                linearParams.height = height;
                m_webView.setLayoutParams(linearParams); // 使控件按照修改的参数显示
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                // With no cache and app cache off, each load fetches the page again.
                m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                m_webView.getSettings().setAppCacheEnabled(false);
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.requestFocus();
                m_webView.setWebViewClient(new WebViewClient());
                m_webView.setWebChromeClient(new WebChromeClient(){
                    // Invoked by older WebView versions for file inputs: keeps the callback and
                    // opens a chooser for images whose answer arrives in onActivityResult.
                    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
                        mUploadMessage = uploadMsg;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        i.addCategory(Intent.CATEGORY_OPENABLE);
                        i.setType("image/*");
                        actInstance.startActivityForResult(Intent.createChooser(i, "完成操作需要使用"),FILECHOOSER_RESULTCODE);
                    }
                });

            }
        });

    }

    public void updateURL(final String url)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Without a shown WebView (none yet, or removed) there is no page to load.
                if (m_webView != null)
                    m_webView.loadUrl(url);
            }
        });
    }

    public void removeWebView()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (m_webView != null)
                {
                    // Detach, destroy, then null the field, so later updateURL calls do nothing.
                    m_webLayout.removeView(m_webView);
                    m_webView.destroy();
                    m_webView = null;
                }
            }
        });
    }

    /**
     * A null result is ignored; otherwise the login code is passed as both uid and sign, with
     * empty code and timestamp.
     */
    public static void showLoginView()
    {
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SdkInterface.doSdkLogin(actInstance, new IDispatcherCallback() {

                    @Override
                    public void onFinished(String data) {

                        if (null != data) {
                            String token = SdkInterface.getLoginCode(data);
                            onLoginRet(token, "", token, "");
                        }
                    }
                });
            }
        });
    }

    public static void showUserCenter()
    {
        actInstance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SdkInterface.doSdkCenter(actInstance);
            }
        });
    }

    /**
     * Does nothing; native code is told of a logout only through onLogoutRet.
     */
    public static void gameLogout()
    {

    }

    /**
     * Same result handling as showLoginView, after the SDK's account switch.
     */
    public static void switchLoginView()
    {
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkInterface.doSdkSwitchAccount(actInstance, new IDispatcherCallback() {

                    @Override
                    public void onFinished(String data) {

                        if (null != data) {
                            String token = SdkInterface.getLoginCode(data);
                            onLoginRet(token, "", token, "");
                        }
                    }
                });

            }
        });
    }

    /**
     * Accepts role data and ignores all of it.
     */
    public static void setRoleInfo(String roleid, String rolename, String serverid, String servername, String level, String coin, String currency)
    {

    }

    /**
     * A random UUID without its four hyphens: 32 hex characters per call.
     */
    public static String makeSerial()
    {
        UUID guid = UUID.randomUUID();
        String text = guid.toString();
        return text.replace("-", "");
    }

    public static void showPayView(final String areaId, final String areaName, final String roleId, final String callbackInfo,
            final String cpRechargeText, final float money)
    {
        actInstance.runOnUiThread(new Runnable() {
            protected String areaId;
            protected String areaName;
            protected String roleId;
            protected String callbackInfo;
            protected String cpRechargeText;
            protected String exInfo;
            protected String exInfo2;
            protected float money;

            // Runs on the caller's thread while showPayView builds its argument, so getSDKType is
            // read before posting; exInfo is areaId, callbackInfo and SDK type joined by spaces,
            // e.g. "3 abc 10026".
            public Runnable init(String areaId, String areaName, String roleId, String callbackInfo,
                                 String cpRechargeText, float money){
                this.areaId = areaId;
                this.areaName = areaName;
                this.roleId = roleId;
                this.callbackInfo = callbackInfo;
                this.cpRechargeText = cpRechargeText;
                exInfo = areaId + " " + callbackInfo;
                exInfo += " " + getSDKType();  //加上渠道的ID
                exInfo2 = areaId + "|" + callbackInfo;
                exInfo2 += "|" + getSDKType();  //加上渠道的ID
                this.money = money;
                return this;
            }

            @Override
            public void run() {
                // Each payment request gets a fresh serial from makeSerial.
                SdkInterface.doSdkPay(actInstance, areaId, areaName, roleId, callbackInfo,
                        cpRechargeText, exInfo, money, makeSerial());
            }
        }.init(areaId, areaName, roleId, callbackInfo, cpRechargeText, money));

            
    }

    public static void beforeDestory()
    {
        Matrix.destroy(actInstance);
    }

    public static String getSDKCode()
    {
        return m_fromid;
    }

    /**
     * Adds 10000 to the numeric SDK_TYPE meta-data, so "26" gives 10026; a non-numeric value
     * throws NumberFormatException.
     */
    public static int getSDKType()
    {
        String type = actInstance.getMetaData("SDK_TYPE");
        if(!"".equals(type))
        {
            int sdkType = 10000;
            sdkType += Integer.parseInt(type);
            return sdkType;
        }
        else
        {
            return TargetSDK.androidNone.value();
        }
    }

    /**
     * Reads SDK_LANGUAGE as an integer, defaulting to 1 when absent.
     */
    public static int getAeraLanguage()
    {
        String lang = actInstance.getMetaData("SDK_LANGUAGE");
        if(!"".equals(lang))
        {
            return Integer.parseInt(lang);
        }
        else
        {
            return 1;
        }
    }

    private static native void nativeLoginRet(String uid, String code, String sign, String timestamp);

    /**
     * The native callback is posted to the engine's GL thread, reached through
     * Cocos2dxActivity.singleAcitivy rather than actInstance.
     */
    public static void onLoginRet(String uid, String code, String sign, String timestamp)
    {
            Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.singleAcitivy;
            activity.runOnGLThread(new Runnable()
            {
                public void run()
                {
                        nativeLoginRet(uid, code, sign, timestamp);
                }
            });
    }

    private static native void nativeLogoutRet();

    public static void onLogoutRet()
    {
        Cocos2dxActivity activity = (Cocos2dxActivity) Cocos2dxActivity.singleAcitivy;
        activity.runOnGLThread(new Runnable()
        {
            public void run()
            {
                nativeLogoutRet();
            }
        });
    }

    /**
     * Numeric SDK_STATUS meta-data, 0 when absent.
     */
    public static int getSDKStatus()
    {
        String info = actInstance.getMetaData("SDK_STATUS");
        if(!"".equals(info))
        {
            return Integer.parseInt(info);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Raw SDK_CHARGE_EXTRA meta-data, "" when absent.
     */
    public static String getSDKChargeExtra()
    {
        return actInstance.getMetaData("SDK_CHARGE_EXTRA");
    }

    public static void setLocalNotification(int time, String msg, boolean sound)
    {

    }

    public static void userCoinCenter()
    {

    }

    /**
     * Fades the overlay out over 300 ms, then removes it after the same delay, because an
     * AlphaAnimation does not keep its end state and the overlay would otherwise return opaque;
     * the Handler is built on the UI thread, so the removal runs there too, and once m_loading is
     * null later calls do nothing.
     */
    public void closeLogo()
    {
        if(m_loading != null)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    int fadetime = 300;
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(fadetime);
                    m_loading.startAnimation(alphaAnimation);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            m_loading.removeAllViews();
                            m_loading.setVisibility(View.GONE);
                            m_loading = null;
                        }
                    }, fadetime);
                }
            });
        }
    }

    /**
     * These lifecycle overrides only delegate to Cocos2dxActivity.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    public static void userRegisterRet(String username, String password)
    {

    }

    /**
     * Hands the user id, token and extra info straight to SdkInterface.
     */
    public static void setAccessToken(String uid, String token, String exInfo)
    {
        SdkInterface.setUserInfo(uid, token, exInfo);
    }

    /**
     * Stores the id as decimal text, e.g. 12 becomes "12", and logs it.
     */
    public static void setServerAeraID(int id)
    {
        String sid = id + "";
        m_serverid = sid;
        Log.d("LOGINFO","serverid=" + sid);
        actInstance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset; each byte is made unsigned
     * and padded to two digits, so -1 gives "ff" and 10 gives "0a"; returns "" if MD5 is
     * unavailable.
     */
    public static String getMd5Value(String sSecret)
    {
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(sSecret.getBytes());
            int i;
            StringBuffer buf = new StringBuffer();
            byte[] b = md5.digest();

            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            // 32位十六进制
            s = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Returns the application label from the package manager.
     */
    public static String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = actInstance.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(actInstance.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    public static String staticGetPackageName() {
        return actInstance.getPackageName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled or empty result still delivers null, so the page's pending file request
        // completes; clearing the field readies it for the next chooser.
        if(requestCode == FILECHOOSER_RESULTCODE){
            if(null == mUploadMessage) return;
            Uri result = null;
            if (data != null && resultCode == RESULT_OK)
            {
                result = data.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }
}
