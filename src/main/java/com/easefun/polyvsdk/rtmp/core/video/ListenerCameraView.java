/*
 * Adds nine listener slots to the forwarding camera view and turns internal events into listener
 * callbacks. Each notify method checks its slot, then hands a Runnable to mainThreadPoster instead
 * of calling the listener inline. The Runnable reads the slot again when it runs, so it calls
 * whichever listener is registered at that moment and skips the call if the slot was cleared in
 * between. The ListenerRegistry setters only overwrite a slot, and clearListeners empties all of
 * them.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import app.rtmp.push.sdk.media.utils.MainThreadPoster;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnCallbackSessionIdListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnCameraChangeListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnDisconnectionListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnErrorListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnLivingStartSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnOpenCameraSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnPreparedListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnPublishFailListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnTakePictureListener;

class ListenerCameraView extends CameraViewDelegate implements ListenerRegistry {

	/**
	 * Protected so subclasses can read the slots directly. Null means no listener and is the
	 * starting state of every slot.
	 */
	protected OnPreparedListener onPreparedListener = null;
	protected OnErrorListener onErrorListener = null;
	protected OnOpenCameraSuccessListener onOpenCameraSuccessListener = null;
	protected OnCameraChangeListener onCameraChangeListener = null;
	protected OnLivingStartSuccessListener onLivingStartSuccessListener = null;
	protected OnDisconnectionListener onDisconnectionListener = null;
	protected OnPublishFailListener onPublishFailListener = null;
	protected OnTakePictureListener onTakePictureListener = null;
	protected OnCallbackSessionIdListener onCallbackSessionIdListener = null;

	/**
	 * One poster per view instance, shared by every notify method below.
	 */
	private MainThreadPoster mainThreadPoster = new MainThreadPoster();

	public ListenerCameraView(Context context) {
		super(context);
	}

	public ListenerCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListenerCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The outer check only avoids posting when nothing is registered. It does not guarantee a
	 * call, since the slot can be emptied before the Runnable runs.
	 */
	protected void notifyError(final RtmpError error) {
		if (onErrorListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					// The field is copied into a local so that the null check and the call use the
					// same reference even if the slot is replaced at the same moment.
					OnErrorListener listener = onErrorListener;
					if (null != listener) {
						// The error is captured at notify time, but the listener is looked up at
						// run time, so a listener set after posting still receives this error.
						listener.onError(error);
					}
				}
			});

		}
	}

	/**
	 * notifySessionId and notifyCallbackSessionReady share one listener slot and call different
	 * methods on it.
	 */
	protected void notifySessionId(final String sessionId) {
		if (onCallbackSessionIdListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					OnCallbackSessionIdListener listener = onCallbackSessionIdListener;
					if (null != listener) {
						listener.onCallbackSessionId(sessionId);
					}
				}
			});

		}
	}

	protected void notifyCallbackSessionReady() {
		if (onCallbackSessionIdListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					OnCallbackSessionIdListener listener = onCallbackSessionIdListener;
					if (null != listener) {
						listener.onCallbackSessionReady();
					}
				}
			});
		}
	}

	protected void notifyCameraChange() {
		if (onCameraChangeListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					OnCameraChangeListener listener = onCameraChangeListener;
					if (listener != null) {
						listener.onCameraChange();
					}
				}
			});

		}
	}

	protected void notifyDisconnection() {
		if (onDisconnectionListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					OnDisconnectionListener listener = onDisconnectionListener;
					if (listener != null) {
						listener.onDisconnection();
					}
				}
			});

		}
	}

	protected void notifyLivingStart() {
		if (onLivingStartSuccessListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					OnLivingStartSuccessListener listener = onLivingStartSuccessListener;
					if (listener != null) {
						listener.onLivingStartSuccess();
					}
				}
			});

		}
	}

	/**
	 * Passing null to any setter turns that callback off, including callbacks already posted but
	 * not yet run.
	 */
	@Override
	public void setOnCallbackSessionIdListener(OnCallbackSessionIdListener callbackSessionIdListener) {
		onCallbackSessionIdListener = callbackSessionIdListener;
	}

	@Override
	public void setOnCameraChangeListener(OnCameraChangeListener cameraChangeListener) {
		onCameraChangeListener = cameraChangeListener;
	}

	@Override
	public void setOnDisconnectionListener(OnDisconnectionListener disconnectionListener) {
		onDisconnectionListener = disconnectionListener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener errorListener) {
		onErrorListener = errorListener;
	}

	@Override
	public void setOnLivingStartSuccessListener(OnLivingStartSuccessListener livingStartSuccessListener) {
		onLivingStartSuccessListener = livingStartSuccessListener;
	}

	@Override
	public void setOnOpenCameraSuccessListener(OnOpenCameraSuccessListener openCameraSuccessListener) {
		onOpenCameraSuccessListener = openCameraSuccessListener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener preparedListener) {
		onPreparedListener = preparedListener;
	}

	@Override
	public void setOnPublishFailListener(OnPublishFailListener publishFailListener) {
		onPublishFailListener = publishFailListener;
	}

	@Override
	public void setOnTakePictureListener(OnTakePictureListener takePictureListener) {
		onTakePictureListener = takePictureListener;
	}

	protected void notifyOpenCameraSuccess() {
		if (onOpenCameraSuccessListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					OnOpenCameraSuccessListener listener = onOpenCameraSuccessListener;
					if (listener != null) {
						listener.onOpenCameraSuccess();
					}
				}
			});

		}
	}

	protected void notifyPrepared() {
		if (onPreparedListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					OnPreparedListener listener = onPreparedListener;
					if (null != listener) {
						listener.onPrepared();
					}
				}
			});

		}
	}

	protected void notifyPublishFail() {
		if (onPublishFailListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					OnPublishFailListener listener = onPublishFailListener;
					if (null != listener) {
						listener.onPublishFail();
					}
				}
			});

		}

	}

	/**
	 * Posted Runnables are not cancelled. They still run, find an empty slot and do nothing.
	 */
	protected void clearListeners() {
		onPreparedListener = null;
		onErrorListener = null;
		onOpenCameraSuccessListener = null;
		onCameraChangeListener = null;
		onLivingStartSuccessListener = null;
		onDisconnectionListener = null;
		onPublishFailListener = null;
		onTakePictureListener = null;
		onCallbackSessionIdListener = null;
	}

	/**
	 * The bitmap reference is passed to the listener as it is; this method neither copies nor
	 * recycles it.
	 */
	protected void notifyTakePicture(final Bitmap bitmap) {
		if (onTakePictureListener != null) {
			mainThreadPoster.post(new Runnable() {

				@Override
				public void run() {
					OnTakePictureListener listener = onTakePictureListener;
					if (null != listener) {
						listener.onTakePicture(bitmap);
					}
				}
			});

		}
	}
}
