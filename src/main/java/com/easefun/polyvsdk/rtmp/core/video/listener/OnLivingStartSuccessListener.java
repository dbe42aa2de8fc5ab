/*
 * A single no-argument callback, named for a successful start of living.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface OnLivingStartSuccessListener {

	void onLivingStartSuccess();

}
