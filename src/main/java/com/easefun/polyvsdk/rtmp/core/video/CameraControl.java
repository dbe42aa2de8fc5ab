/*
 * Declares the controls for a camera capture and stream-push view: lifecycle (start, stop,
 * capture, preview, release), setters for camera, video and audio configuration, watermark,
 * effect, packer and sender, listener hooks, and camera queries. CameraViewDelegate forwards each
 * call to another CameraControl, and DefaultCameraView meets it with methods inherited from
 * LivingCallbacks. The interface itself fixes no call order; any order rule comes from the
 * implementation behind it.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.view.MotionEvent;

import app.rtmp.push.sdk.media.camera.CameraData;
import app.rtmp.push.sdk.media.camera.CameraOpenListener;
import app.rtmp.push.sdk.media.camera.FocusPieRing;
import app.rtmp.push.sdk.media.configuration.AudioConfiguration;
import app.rtmp.push.sdk.media.configuration.CameraConfiguration;
import app.rtmp.push.sdk.media.configuration.VideoConfiguration;
import app.rtmp.push.sdk.media.ui.LivingCallbacks.LivingStartListener;
import app.rtmp.push.sdk.media.audio.AudioDenoiseListener;
import app.rtmp.push.sdk.media.video.effect.Effect;
import app.rtmp.push.sdk.media.stream.packer.Packer;
import app.rtmp.push.sdk.media.stream.sender.Sender;
import app.rtmp.push.sdk.media.video.TakePictureListener;
import app.rtmp.push.sdk.media.watermark.Watermark;

/**
 * 推流服务控制接口
 */
interface CameraControl {

	void start();

	void stop();

	void startCapture();

	void stopCapture();

	void resumePreview();

	void pausePreview();

	void release();

	void switchCameraFacing();

	void setCameraConfiguration(CameraConfiguration cameraConfiguration);

	void setVideoConfiguration(VideoConfiguration videoConfiguration);

	void setAudioConfiguration(AudioConfiguration audioConfiguration);

	void setWatermark(Watermark watermark);

	void setEffect(Effect effect);

	void setFocusPieRing(FocusPieRing focusPieRing);

	void setOpenMirrorMode(boolean openMirrorMode);

	void setOnAudioDenoiseListener(AudioDenoiseListener audioDenoiseListener);

	void setTakePictureListener(TakePictureListener takePictureListener);

	void setLivingStartListener(LivingStartListener livingStartListener);

	void setCameraOpenListener(CameraOpenListener openListener);
	
	void setMuted(boolean mute);

	void setPacker(Packer livePacker);

	void setSender(Sender sender);

	void setAspectRatio(int aspectRatio);

	boolean isCameraOpen();

	void closeCamera();

	void releaseCamera();

	boolean zoomTo(int zoom);

	boolean handleTouch(MotionEvent e);

	/**
	 * The explicit public changes nothing, since interface methods are public anyway.
	 */
	public CameraData getCameraData();

	void init();

	/**
	 * Returns whether the implementation took the new bitrate.
	 */
	boolean setVideoBitrate(int bitrate);

}
