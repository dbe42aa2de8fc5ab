/*
 * A single no-argument callback, named for a camera change.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface OnCameraChangeListener {

	void onCameraChange();

}
