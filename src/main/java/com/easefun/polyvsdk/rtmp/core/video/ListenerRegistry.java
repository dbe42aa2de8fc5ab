package com.easefun.polyvsdk.rtmp.core.video;

import com.easefun.polyvsdk.rtmp.core.video.listener.OnCallbackSessionIdListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnCameraChangeListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnDisconnectionListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnErrorListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnLivingStartSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnOpenCameraSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnPreparedListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnPublishFailListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnTakePictureListener;

/**
 * Registration points for publisher callbacks. In ListenerCameraView each setter keeps one
 * listener per kind and replaces any earlier one. Passing null removes it. Callbacks are posted
 * through a MainThreadPoster rather than called inside the notifying code, and
 * setOnCallbackSessionIdListener receives both the session id and the session-ready events.
 */
public interface ListenerRegistry {

	/**
	 * Set a listener to obtain onPrepare callback.
	 */
	void setOnPreparedListener(OnPreparedListener preparedListener);

	/**
	 * Set a listener to obtain onError callback.
	 */
	void setOnErrorListener(OnErrorListener errorListener);

	/**
	 * Set a listener to obtain onOpenCameraSuccess callback.
	 */
	void setOnOpenCameraSuccessListener(OnOpenCameraSuccessListener openCameraSuccessListener);

	/**
	 * Set a listener to obtain setOnLivingStartSuccess callback.
	 */
	void setOnLivingStartSuccessListener(OnLivingStartSuccessListener livingStartSuccessListener);

	/**
	 * Set a listener to obtain onCameraChange callback.
	 */
	void setOnCameraChangeListener(OnCameraChangeListener cameraChangeListener);

	/**
	 * Set a listener to obtain setOnDisconnection callback.
	 */
	void setOnDisconnectionListener(OnDisconnectionListener disconnectionListener);

	/**
	 * Set a listener to obtain onPublishFail callback.
	 */
	void setOnPublishFailListener(OnPublishFailListener publishFailListener);

	/**
	 * Set a listener to obtain setOnTakePictureListener callback.
	 */
	void setOnTakePictureListener(OnTakePictureListener takePictureListener);

	/**
	 * Set a listener to obtain setOnCallbackSessionIdListener callback.
	 */
	void setOnCallbackSessionIdListener(OnCallbackSessionIdListener callbackSessionIdListener);

}
