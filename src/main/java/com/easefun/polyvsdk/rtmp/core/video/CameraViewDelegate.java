/*
 * A FrameLayout that implements CameraControl by forwarding every call unchanged to another
 * CameraControl stored in one field, and it hands back that target's return values as they are.
 * Subclasses supply the target through setDelegate, so the view's layout role and the camera work
 * it controls come from separate objects. Nothing here checks or changes arguments, so each method
 * behaves exactly as the target's method does.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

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
 * 相机视图代理
 */
class CameraViewDelegate extends FrameLayout implements CameraControl {

	/**
	 * Stays null until setDelegate runs, so calling any CameraControl method before then throws a
	 * NullPointerException at the forwarding line.
	 */
	private CameraControl delegate = null;

	public CameraViewDelegate(Context context) {
		super(context);
	}

	public CameraViewDelegate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CameraViewDelegate(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Protected, so only subclasses or classes in this package can set the target. Calling it
	 * again swaps the target, and later calls go to the new one.
	 */
	protected void setDelegate(CameraControl delegate) {
		this.delegate = delegate;
	}

	@Override
	public void start() {
		delegate.start();
	}

	@Override
	public void stop() {
		delegate.stop();
	}

	@Override
	public void startCapture() {
		delegate.startCapture();
	}

	@Override
	public void stopCapture() {
		delegate.stopCapture();
	}

	@Override
	public void resumePreview() {
		delegate.resumePreview();
	}

	@Override
	public void pausePreview() {
		delegate.pausePreview();
	}

	@Override
	public void release() {
		delegate.release();
	}

	@Override
	public void switchCameraFacing() {
		delegate.switchCameraFacing();
	}

	@Override
	public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
		delegate.setCameraConfiguration(cameraConfiguration);
	}

	@Override
	public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
		delegate.setVideoConfiguration(videoConfiguration);
	}

	@Override
	public void setAudioConfiguration(AudioConfiguration audioConfiguration) {
		delegate.setAudioConfiguration(audioConfiguration);
	}

	@Override
	public void setWatermark(Watermark watermark) {
		delegate.setWatermark(watermark);
	}

	@Override
	public void setEffect(Effect effect) {
		delegate.setEffect(effect);
	}

	@Override
	public void setFocusPieRing(FocusPieRing focusPieRing) {
		delegate.setFocusPieRing(focusPieRing);
	}

	@Override
	public void setOpenMirrorMode(boolean openMirrorMode) {
		delegate.setOpenMirrorMode(openMirrorMode);
	}

	@Override
	public void setOnAudioDenoiseListener(AudioDenoiseListener audioDenoiseListener) {
		delegate.setOnAudioDenoiseListener(audioDenoiseListener);
	}

	@Override
	public void setTakePictureListener(TakePictureListener takePictureListener) {
		delegate.setTakePictureListener(takePictureListener);
	}

	@Override
	public void setLivingStartListener(LivingStartListener livingStartListener) {
		delegate.setLivingStartListener(livingStartListener);
	}

	@Override
	public void setCameraOpenListener(CameraOpenListener openListener) {
		delegate.setCameraOpenListener(openListener);
	}
	
	@Override
	public void setMuted(boolean mute) {
		delegate.setMuted(mute);
	}

	@Override
	public void setPacker(Packer livePacker) {
		delegate.setPacker(livePacker);
	}

	@Override
	public void setSender(Sender sender) {
		delegate.setSender(sender);
	}

	@Override
	public void setAspectRatio(int aspectRatio) {
		delegate.setAspectRatio(aspectRatio);
	}

	/**
	 * This and the other boolean and object results come straight from the target. No caching or
	 * default is applied here.
	 */
	@Override
	public boolean isCameraOpen() {
		return delegate.isCameraOpen();
	}

	@Override
	public void closeCamera() {
		delegate.closeCamera();
	}

	@Override
	public void releaseCamera() {
		delegate.releaseCamera();
	}

	/**
	 * The parameter is named step here but is passed as the zoom argument unchanged, so its
	 * meaning is whatever the target's zoomTo gives it.
	 */
	@Override
	public boolean zoomTo(int step) {
		return delegate.zoomTo(step);
	}

	/**
	 * The target decides whether the event was handled. This view does not route its own touch
	 * events here by itself; a caller must pass them in.
	 */
	@Override
	public boolean handleTouch(MotionEvent motionEvent) {
		return delegate.handleTouch(motionEvent);
	}

	@Override
	public CameraData getCameraData() {
		return delegate.getCameraData();
	}

	@Override
	public void init() {
		delegate.init();
	}

	/**
	 * Returns the target's answer on whether it took the new bitrate, with no range check here.
	 */
	@Override
	public boolean setVideoBitrate(int bitrate) {
		return delegate.setVideoBitrate(bitrate);
	}

}
