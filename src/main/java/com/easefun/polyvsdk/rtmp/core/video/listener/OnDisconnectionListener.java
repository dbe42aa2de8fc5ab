/*
 * A single no-argument callback, named for a lost connection.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface OnDisconnectionListener {

	void onDisconnection();

}
