/*
 * Stand-in for the 360 game-centre SDK's callback type (the SDK is not served by any registry):
 * the SDK hands its screen's answer, a JSON text or null, to onFinished.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

	void onFinished(String data);
}
