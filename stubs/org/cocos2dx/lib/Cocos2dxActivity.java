/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not served by any registry). It
 * holds only what the app calls: the running activity, and runOnGLThread. There is no renderer
 * and no GL thread, so a runnable for the GL thread runs at once on the calling thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	public static Context singleAcitivy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		singleAcitivy = this;
	}

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
