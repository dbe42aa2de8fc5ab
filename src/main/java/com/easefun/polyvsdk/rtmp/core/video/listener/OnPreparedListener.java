/*
 * A single no-argument callback, named for the view being prepared.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface OnPreparedListener {

	void onPrepared();

}
