/*
 * Launches the SDK's container activity for login, account switch, payment, exit prompt and user
 * center. Each method builds a Bundle with a numeric function code and hands the Intent to Matrix.
 * setUserInfo stores the user id, token and notify URL in static fields that doSdkPay reads, so it
 * must run before a payment or empty strings are sent. getLoginCode pulls the authorization code
 * out of a JSON result string.
 */
package com.calmero.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import org.cocos2dx.qdhssg.game;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkInterface {

	/**
	 * Empty until setUserInfo runs; doSdkPay sends it as the payer's user id.
	 */
	public  static String m_userId = "";

	public  static String m_userName = "";

	public  static String m_token = "";

	public  static String m_notify_url = "";

	/**
	 * Function code 1 with response_type "code"; the result goes to cb unchanged.
	 */
	public static void doSdkLogin(final Context ctx,IDispatcherCallback cb) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				true);
		bundle.putBoolean("login_bg_transparent",
				true);

		bundle.putString("response_type", "code");
		
		bundle.putInt("function_code",
				1);
		
		Intent i = new Intent(ctx, com.qihoopay.insdk.activity.ContainerActivity.class);
		i.putExtras(bundle);
		com.qihoopay.insdk.matrix.Matrix.invokeActivity(ctx, i, cb);
	}

	/**
	 * Returns data.code only when errno is 0, e.g. {"errno":0,"data":{"code":"ab"}} gives "ab".
	 * Any other errno, a missing errno, data or code key, or text that isn't JSON gives "".
	 * Missing keys throw a JSONException, which is caught and printed.
	 */
	public static String getLoginCode(String msg) {
		try {
			JSONObject jsonRes = new JSONObject(msg);
			int errNo = jsonRes.getInt("errno");
			if (errNo == 0) {
				JSONObject data = jsonRes.getJSONObject("data");
				if (data!=null) {
					return data.getString("code");
				}
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
		}
		return "";
	}

	public static void doSdkPay(final Context ctx, final String areaId, final String areaName,
							final String userRoleId, final String consume_code, final String cpRechargeText,
							final String exInfo, final float money, final String orderId) {
        Bundle bundle = new Bundle();

        bundle.putString("app_name", game.getApplicationName());
        bundle.putString("qihoo_user_id", m_userId);
        // Converts yuan to cents: 6.0f becomes 600.0 and rounds to "600". Rounding absorbs float
        // error, so 0.1f gives 10, not 9.
        bundle.putString("amount", ""+Math.round(money*100));//转换成分
        bundle.putString("rate", "10");
        bundle.putString("notify_uri", m_notify_url);
        // The role id fills both the app user name and the app user id.
        bundle.putString("app_user_name", userRoleId);
        bundle.putString("app_user_id", userRoleId);
        bundle.putString("product_id", consume_code);
        bundle.putString("product_name", cpRechargeText);
        bundle.putString("app_ext_1", exInfo);
        bundle.putString("access_token", m_token);
        bundle.putString("app_order_id", orderId);
        bundle.putBoolean("screen_orientation",
        			true);

        Intent i = new Intent(ctx, com.qihoopay.insdk.activity.ContainerActivity.class);

        i.putExtras(bundle);

		// Added after putExtras, so these sit in the same extras as the bundle values.
		i.putExtra("function_code",
				2);
		
       i.putExtra("login_bg_transparent",
				true);      
        
    	// The payment result string is discarded.
    	com.qihoopay.insdk.matrix.Matrix.invokeActivity(ctx, i, new IDispatcherCallback(){

			@Override
			public void onFinished(String data) {
			}
       	
       });
	}


	/**
	 * Function code 9; the callback acts on the "which" field of the returned JSON.
	 */
	public static void doSdkExit(Context ctx) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation",
        			true);

        bundle.putInt("function_code",
        		9);

		Intent intent = new Intent(ctx, com.qihoopay.insdk.activity.ContainerActivity.class);
        intent.putExtras(bundle);
        com.qihoopay.insdk.matrix.Matrix.invokeActivity(ctx, intent, new IDispatcherCallback() {

			@Override
		       public void onFinished(String data) {
		            try {
		                JSONObject json = new JSONObject(data);
		                // A missing "which" defaults to -1 and, like 0, leaves the game running.
		                int which = json.optInt("which",-1);
		                String label = json.optString("label");
		                switch (which) {
		                // Runs game.beforeDestory, sends the user to the home screen, then
		                // System.exit(0) ends the process, so the break is never reached.
		                case 2: //exit sdk，exit game	
							game.beforeDestory();	
							Intent it = new Intent(Intent.ACTION_MAIN);
							it.addCategory(Intent.CATEGORY_HOME);
							game.actInstance.startActivity(it);	
							System.exit(0);
		                    break;
		                case 0: //continue game
		                    break; 
		                case -1:
		                	break;
		                }	                
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		     }
		});
	}
	
	public static void setUserInfo(String uid, String token, String notifyUrl) {
		m_userId =  uid;
		m_token = token;
		m_notify_url = notifyUrl;
	}

	public static void doSdkCenter(Context ctx) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				true);
		bundle.putInt("function_code",
				20);
		
		
		Intent intent = new Intent(ctx, com.qihoopay.insdk.activity.ContainerActivity.class);
		intent.putExtras(bundle);
		// Uses Matrix.execute, where the other methods use invokeActivity; its result is ignored.
		com.qihoopay.insdk.matrix.Matrix.execute(ctx, intent, new IDispatcherCallback() {

			@Override
			public void onFinished(String data) {
			}

		});
	}

	/**
	 * Same options as doSdkLogin but with function code 14; cb receives the result.
	 */
	public static void doSdkSwitchAccount(Context ctx, IDispatcherCallback cb) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation",
				true);
		bundle.putBoolean("login_bg_transparent",
				true);

		bundle.putString("response_type", "code");
		
		bundle.putInt("function_code",
				14);
		
		Intent i = new Intent(ctx, com.qihoopay.insdk.activity.ContainerActivity.class);
		i.putExtras(bundle);
		com.qihoopay.insdk.matrix.Matrix.invokeActivity(ctx, i, cb);
	}

}
