/*
 * Two callbacks: one receives a session id string, and the other takes no arguments.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface OnCallbackSessionIdListener {

	void onCallbackSessionId(String sessionId);

	void onCallbackSessionReady();

}
