/*
 * Carries an immutable error code for the view's error listener, and maps camera and living error
 * numbers onto that code set.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import app.rtmp.push.sdk.media.camera.CameraOpenListener;
import app.rtmp.push.sdk.media.ui.LivingCallbacks.LivingStartListener;

/**
 * 推流错误，错误码：
 * 10001 没有相机，10002 没有相机权限，10003 获取不到NGB推流地址，
 * 10004 相机不可用，10005 相机被禁用，10006 打开相机失败，10007 相机其他错误，
 * 10011 推流参数未配置，10012 相机未打开，10013 推流其他错误，
 * 10015 没有登录信息，10016 重新登录失败，10017 频道号或参数为空
 */
public class RtmpError {

	private final int code;

	public RtmpError(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * 相机的错误号转为错误码
	 */
	static int errorCodeFromCamera(int error) {
		// Any camera number not listed here falls to 10007, the generic camera error.
		switch (error) {
			case CameraOpenListener.NO_CAMERA:
				return 10004;
			case CameraOpenListener.CAMERA_DISABLED:
				return 10005;
			case CameraOpenListener.CAMERA_OPEN_FAILED:
				return 10006;
			default:
				return 10007;
		}
	}

	/**
	 * 推流的错误号转为错误码
	 */
	static int errorCodeFromLiving(int error) {
		// Everything except the two listed cases becomes 10013.
		switch (error) {
			case LivingStartListener.NOT_CONFIGURED:
				return 10011;
			case LivingStartListener.CAMERA_NOT_OPEN:
				return 10012;
			default:
				return 10013;
		}
	}
}
