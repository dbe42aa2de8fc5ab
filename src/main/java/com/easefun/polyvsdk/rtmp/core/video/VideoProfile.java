/*
 * Maps a quality level to an unchangeable set of video size, frame rate, target, minimum and
 * maximum video bitrate, audio sample rate, audio bitrate and buffer size. The constructor is
 * private, so forQuality is the only way to build one.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.util.Size;

import app.rtmp.login.LoginManager;

/**
 * 视频配置
 */
class VideoProfile {

	private final Size size;
	private final int fps;
	private final int videoBitrate;
	private final int minVideoBitrate;
	private final int maxVideoBitrate;
	private final int sampleRate;
	private final int audioBitrate;
	private final int bufferSize;

	private VideoProfile(Size size, int fps, int videoBitrate, int minVideoBitrate, int maxVideoBitrate, int sampleRate, int audioBitrate, int bufferSize) {
		this.size = size;
		this.fps = fps;
		this.videoBitrate = videoBitrate;
		this.minVideoBitrate = minVideoBitrate;
		this.maxVideoBitrate = maxVideoBitrate;
		this.sampleRate = sampleRate;
		this.audioBitrate = audioBitrate;
		this.bufferSize = bufferSize;
	}

	Size getSize() {
		return size;
	}

	int getFps() {
		return fps;
	}

	int getVideoBitrate() {
		return videoBitrate;
	}

	int getMinVideoBitrate() {
		return minVideoBitrate;
	}

	int getMaxVideoBitrate() {
		return maxVideoBitrate;
	}

	int getSampleRate() {
		return sampleRate;
	}

	int getAudioBitrate() {
		return audioBitrate;
	}

	int getBufferSize() {
		return bufferSize;
	}

	static VideoProfile forQuality(int quality) {
		switch (quality) {
			case 2:
				return new VideoProfile(new Size(960, 540), 25, 1000, 800, 1200, 44100, 32, 32);
			case 3: {
				int bitrate_kbps = 1000;
				// Any exception, such as a bitrate string that is not a number, leaves the default
				// of 1000.
				try {
					int bitrate = Integer.parseInt(LoginManager.getSession().getBitrate());
					// Only a session bitrate above 200 replaces the default, which keeps the
					// minimum (bitrate minus 200) positive. For example, "1500" gives 1500, 1300
					// and 1800, while "150" keeps 1000, 800 and 1300.
					bitrate_kbps = bitrate > 200 ? bitrate : bitrate_kbps;
				} catch (Exception e) {
					// keep the default bitrate
				}
				return new VideoProfile(new Size(1280, 720), 25, bitrate_kbps, bitrate_kbps - 200, bitrate_kbps + 300, 44100, 64, 64);
			}
			// Any level other than 2 or 3, including 0 or a negative number, gets the fixed
			// 640x360 profile with 600 as target, minimum and maximum.
			default:
				return new VideoProfile(new Size(640, 360), 25, 600, 600, 600, 16000, 32, 32);
		}
	}
}
