/*
 * A single no-argument callback, named for a failed publish.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface OnPublishFailListener {

	void onPublishFail();

}
