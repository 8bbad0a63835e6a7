package org.cocos2dx.qdhssg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixtalor.sgmj.sdk360.R;
import com.qihoopay.insdk.activity.ContainerActivity;
import com.qihoopay.insdk.matrix.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Collects everything written to System.err during one test; JUnit makes a new test instance
     * per test, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream nativeErr = new ByteArrayOutputStream();
    private PrintStream err;
    /**
     * Set only by start(); layer, sdkScreen and the shadowOf(activity) calls fail with a null
     * activity if start() has not run.
     */
    private game activity;

    @Before
    public void captureNativeOutput() {
        // The original stream is kept so restoreErr can put it back; autoflush makes each println
        // reach the buffer at once.
        err = System.err;
        System.setErr(new PrintStream(nativeErr, true));
    }

    @After
    public void restoreErr() {
        System.setErr(err);
    }

    /** Starts the app as Android does: the activity named by the manifest's launcher intent. */
    private game start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null if the manifest names no launcher activity, and the next line would then
        // fail with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the splash and SDK init are done
        // before the test continues; the cast fails if the launcher is not the game class.
        activity = (game) Robolectric.buildActivity(launcher, launch).setup().get();
        return activity;
    }

    private ViewGroup layer(int index) {
        // The content frame's children as the tests use them: index 0 is the layout that hosts the
        // web view, index 1 is the splash.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(index);
    }

    /** The SDK screen the app started last, checked to be the SDK's ContainerActivity. */
    private Bundle sdkScreen() {
        // Each call takes the next started intent off the shadow's queue, so a second call sees a
        // later start; with none queued it returns null and the next line throws.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContainerActivity.class.getName(), started.getComponent().getClassName());
        return started.getExtras();
    }

    /** The last line the native stand-in wrote; the app's own stack traces may come before it. */
    private void assertNativeLine(String expected) {
        // split drops trailing empty strings, so the final newline is ignored; an empty buffer
        // gives the single element "", so the check then compares against "".
        String[] lines = nativeErr.toString().split(System.lineSeparator());
        assertEquals(expected, lines[lines.length - 1]);
    }

    private boolean logged(String tag, String msg) {
        // Matches only on the exact message, against every entry logged under the tag so far in
        // this test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    /** Gives the exit screen's answer in the player's place; true when the app called System.exit. */
    private boolean answerTrappingExit(String answer) {
        // Lets every permission through, so installing the manager and normal work are not
        // blocked, but turns System.exit into a SecurityException that unwinds out of
        // Matrix.answer to the catch below.
        SecurityManager trap = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(trap);
        try {
            Matrix.answer(answer);
            return false;
        } catch (SecurityException exited) {
            return true;
        } finally {
            // Removed in finally, so a trapped exit or a failing assertion cannot leave later
            // tests running under the trap.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void launchShowsSplashAndInitialisesSdk() throws Exception {
        start();

        // Masks the window flags and checks only that the keep-screen-on bit is set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(layer(0) instanceof LinearLayout);
        LinearLayout splash = (LinearLayout) layer(1);
        // The splash background is opaque white: all four bytes of the ARGB colour are 0xff.
        assertEquals(0xffffffff, ((ColorDrawable) splash.getBackground()).getColor());
        ImageView logo = (ImageView) splash.getChildAt(0);
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(96, logo.getDrawable().getIntrinsicWidth());
        assertEquals("360", game.getSDKCode());
        assertTrue(logged("Matrix", "init"));
        assertTrue(logged("INIT", "APPID="));
    }

    @Test
    public void closeLogoFadesThenDropsSplash() throws Exception {
        start();
        View splash = layer(1);

        // The fade is only started here: the splash stays visible and keeps its child until the
        // main looper is advanced by the animation's 300 ms.
        activity.closeLogo();
        assertEquals(300, splash.getAnimation().getDuration());
        assertEquals(View.VISIBLE, splash.getVisibility());

        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(0, ((ViewGroup) splash).getChildCount());
    }

    @Test
    public void backOpensExitScreenAndExitAnswerLeaves() throws Exception {
        start();

        // A true result means the activity consumed the back press instead of closing; the SDK
        // request it sends carries function code 9.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(9, sdkScreen().getInt("function_code"));

        // The trapped exit throws out of the callback, so the SDK destroy log and the home-screen
        // intent checked next were both produced before System.exit was called.
        assertTrue(answerTrappingExit("{\"which\":2}"));
        assertTrue(logged("Matrix", "destroy"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void backRepeatsAndContinueAnswersKeepGameGoing() throws Exception {
        start();

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A repeated down event (repeat count 1) and the up event are both consumed, yet neither
        // opens the SDK screen.
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 0, 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Answers with which 0 and with no which field both keep the game running; each round
        // presses back again because answer() clears the waiting callback after one use.
        for (String answer : new String[] {"{\"which\":0}", "{}"}) {
            activity.dispatchKeyEvent(down);
            // Takes the SDK intent off the queue, so the assertNull after answering checks only
            // what the answer itself started.
            sdkScreen();
            assertFalse(answerTrappingExit(answer));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        assertFalse(logged("Matrix", "destroy"));
    }

    @Test
    public void loginHandsCodeToNativeSide() throws Exception {
        start();

        game.showLoginView();
        Bundle extras = sdkScreen();
        assertEquals(1, extras.getInt("function_code"));
        assertEquals("code", extras.getString("response_type"));
        assertTrue(extras.getBoolean("login_bg_transparent"));

        Matrix.answer("{\"errno\":0,\"data\":{\"code\":\"C42\"}}");
        assertNativeLine("nativeLoginRet(C42, , C42, )");
    }

    @Test
    public void failedOrMissingLoginAnswers() throws Exception {
        start();

        game.showLoginView();
        // A null answer writes nothing at all to stderr: neither a native call nor a stack trace.
        Matrix.answer(null);
        assertEquals("", nativeErr.toString());

        for (String answer : new String[] {"{\"errno\":4009,\"data\":{\"code\":\"C42\"}}", "not json"}) {
            // Cleared each round so a line left by the previous answer cannot satisfy the check.
            nativeErr.reset();
            game.showLoginView();
            Matrix.answer(answer);
            assertNativeLine("nativeLoginRet(, , , )");
        }
    }

    @Test
    public void switchAccountHandsCodeToNativeSide() throws Exception {
        start();

        game.switchLoginView();
        assertEquals(14, sdkScreen().getInt("function_code"));

        Matrix.answer("{\"errno\":0,\"data\":{\"code\":\"C7\"}}");
        assertNativeLine("nativeLoginRet(C7, , C7, )");
    }

    @Test
    public void userCentreOpensSdkScreen() throws Exception {
        start();

        game.showUserCenter();
        assertEquals(20, sdkScreen().getInt("function_code"));
    }

    @Test
    public void payOpensSdkPayScreen() throws Exception {
        start();

        // The user id, token and notify URI set here are kept by the app and read later when the
        // pay screen's extras are built.
        game.setAccessToken("u1", "t1", "http://localhost/notify");
        game.showPayView("5", "Area 5", "r9", "cb7", "Gems", 6.5f);
        Bundle extras = sdkScreen();
        assertEquals(2, extras.getInt("function_code"));
        assertEquals("Game", extras.getString("app_name"));
        assertEquals("u1", extras.getString("qihoo_user_id"));
        assertEquals("t1", extras.getString("access_token"));
        assertEquals("http://localhost/notify", extras.getString("notify_uri"));
        // The float price is sent in hundredths as a whole-number string: 6.5 times 100 gives 650.
        assertEquals("650", extras.getString("amount"));
        assertEquals("10", extras.getString("rate"));
        assertEquals("r9", extras.getString("app_user_name"));
        assertEquals("r9", extras.getString("app_user_id"));
        assertEquals("cb7", extras.getString("product_id"));
        assertEquals("Gems", extras.getString("product_name"));
        // Built from the first pay argument, the product id and a trailing 0, separated by spaces.
        assertEquals("5 cb7 0", extras.getString("app_ext_1"));
        // The order id differs per call, so only its form, 32 lowercase hex digits, is checked.
        assertTrue(extras.getString("app_order_id").matches("[0-9a-f]{32}"));
    }

    @Test
    public void webLayerShowsLoadsAndRemovesPage() throws Exception {
        start();

        activity.displayWebView(10, 20, 300, 200);
        activity.updateURL("http://localhost/page");
        WebView web = (WebView) layer(0).getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) web.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        assertEquals("http://localhost/page", shadowOf(web).getLastLoadedUrl());

        // Removal takes the web view out of its layer and destroys it; a later updateURL and a
        // second removeWebView then leave the old view's last URL unchanged and do not throw.
        activity.removeWebView();
        assertEquals(0, layer(0).getChildCount());
        assertTrue(shadowOf(web).wasDestroyCalled());

        activity.updateURL("http://localhost/other");
        activity.removeWebView();
        assertEquals("http://localhost/page", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageFileRequestGetsPickedImageOrNull() throws Exception {
        start();
        activity.displayWebView(0, 0, 100, 100);
        WebView web = (WebView) layer(0).getChildAt(0);
        AtomicReference<Uri> handedBack = new AtomicReference<>();
        // Records whatever Uri the app hands back to the page, or null.
        ValueCallback<Uri> page = handedBack::set;
        Uri picked = Uri.parse("content://media/image/1");

        shadowOf(web).getWebChromeClient().openFileChooser(page, "", "");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app asks for images only, whatever accept type the page passed, and wraps that
        // request in a chooser under EXTRA_INTENT.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, handedBack.get());

        shadowOf(web).getWebChromeClient().openFileChooser(page, "", "");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result hands null to the page even though the returned intent carries a Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, new Intent().setData(picked));
        assertNull(handedBack.get());
    }

    @Test
    public void exitGameDestroysSdkAndKillsProcess() throws Exception {
        start();

        game.exitGame();
        assertTrue(logged("Matrix", "destroy"));
        // Robolectric's process shadow records the kill of the app's own pid instead of ending the
        // test run.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void logoutReachesNativeSide() throws Exception {
        start();

        game.onLogoutRet();
        assertNativeLine("nativeLogoutRet()");
    }

    @Test
    public void nativeSideQueriesWithoutMetaData() throws Exception {
        start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1536 MiB plus 1000 bytes; getAvailMemory returns 1536, so it reports whole mebibytes and
        // drops the remainder.
        memory.availMem = 1536L * 1024 * 1024 + 1000;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        // With no meta-data the queries fall back to 0, 1, 0 and an empty string.
        assertEquals(0, game.getSDKType());
        assertEquals(1, game.getAeraLanguage());
        assertEquals(0, game.getSDKStatus());
        assertEquals("", game.getSDKChargeExtra());
        assertEquals("1.0", activity.getAppVersionName());
        assertEquals(1536, game.getAvailMemory());
        assertEquals("Game", game.getApplicationName());
        assertEquals("com.ixtalor.sgmj.sdk360", game.staticGetPackageName());
        assertSame(activity, game.getJavaActivity());
        // The MD5 of "abc" as 32 lowercase hex digits, a fixed known value.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", game.getMd5Value("abc"));
        assertTrue(game.makeSerial().matches("[0-9a-f]{32}"));
        game.setServerAeraID(7);
        assertTrue(logged("LOGINFO", "serverid=7"));
    }

    @Test
    public void nativeSideQueriesReadMetaData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("SDK_TYPE", 39);
        metaData.putInt("SDK_LANGUAGE", 2);
        metaData.putInt("SDK_STATUS", 1);
        metaData.putString("SDK_CHARGE_EXTRA", "extra");
        // The package's meta-data must be replaced before start(), since the app reads it from the
        // installed package info.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        start();

        // SDK_TYPE 39 comes back as 10039, while with no meta-data the result is 0, not 10000.
        assertEquals(10039, game.getSDKType());
        assertEquals(2, game.getAeraLanguage());
        assertEquals(1, game.getSDKStatus());
        assertEquals("extra", game.getSDKChargeExtra());
        // The integer meta-data value is returned in string form.
        assertEquals("39", activity.getMetaData("SDK_TYPE"));
    }
}
