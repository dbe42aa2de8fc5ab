/*
 * A concrete CameraControl with no code of its own. LivingCallbacks supplies every interface
 * method, and each constructor only passes its arguments to the matching parent constructor.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.content.Context;
import android.util.AttributeSet;

import app.rtmp.push.sdk.media.ui.LivingCallbacks;

/**
 * 默认的相机视图
 */
class DefaultCameraView extends LivingCallbacks implements CameraControl {

	public DefaultCameraView(Context context) {
		super(context);
	}

	public DefaultCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DefaultCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
