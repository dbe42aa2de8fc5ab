/*
 * A single no-argument callback, named for the camera opening successfully.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface OnOpenCameraSuccessListener {

	void onOpenCameraSuccess();

}
