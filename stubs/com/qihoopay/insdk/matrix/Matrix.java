/*
 * Stand-in for the 360 game-centre SDK's entry point (sign-in and billing, not served by any
 * registry). Each request starts the SDK screen with the intent the app built and keeps the
 * caller's callback; the screen's answer reaches that callback only when answer() is called in
 * the player's place. Nothing answers on its own, so no payment is ever reported as made.
 */
package com.qihoopay.insdk.matrix;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {

	private static IDispatcherCallback waiting;

	public static void init(Context ctx, boolean landscape, IDispatcherCallback cb) {
		Log.d("Matrix", "init");
	}

	public static void invokeActivity(Context ctx, Intent intent, IDispatcherCallback cb) {
		waiting = cb;
		ctx.startActivity(intent);
	}

	public static void execute(Context ctx, Intent intent, IDispatcherCallback cb) {
		invokeActivity(ctx, intent, cb);
	}

	public static void destroy(Context ctx) {
		waiting = null;
		Log.d("Matrix", "destroy");
	}

	/** Hands what the SDK screen returns to the callback waiting for it, once. */
	public static void answer(String data) {
		IDispatcherCallback cb = waiting;
		waiting = null;
		if (cb != null) {
			cb.onFinished(data);
		}
	}
}
