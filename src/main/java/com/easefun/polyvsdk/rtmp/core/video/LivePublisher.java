package com.easefun.polyvsdk.rtmp.core.video;

import android.support.annotation.NonNull;
import android.view.View;

import com.easefun.polyvrtmp.RtmpClient;

/**
 * The live publisher interface.
 */
public interface LivePublisher {

	/**
	 * Connects to the given channel.
	 *
	 * @param channel the channel to push to
	 */
	void connect(@NonNull String channel, int lineMode);

	void setRenderScreenSize(int screenSizeIndex);

	void setVideoResolution(int resolution, int orientation);

	/**
	 * Connects and authenticates with the given channel.
	 *
	 * @param channel the channel to push to
	 */
	@Deprecated
	void connectWithAuth(@NonNull String channel, @NonNull String userNumber, @NonNull String userToken);

	/**
	 * Connects and authenticates with the given channel and line mode.
	 *
	 * @param channel the channel to push to
	 */
	@Deprecated
	void connectWithAuthPort(@NonNull String channel, @NonNull String userNumber, @NonNull String userToken, int lineMode);

	@Deprecated
	void publish(String channel);

	@Deprecated
	void setVWIDTH(int VWIDTH);

	@Deprecated
	void setVFPS(int VFPS);

	@Deprecated
	void setVGOP(int VGOP);

	/**
	 * These getters are not deprecated, although the matching setters above are.
	 */
	int getVWIDTH();

	int getVHEIGHT();

	int getVFPS();

	int getVGOP();

	/**
	 * The session id passed here is separate from the connect methods' parameters.
	 */
	void startWithSession(@NonNull String session);

	String getSessionId();

	int getVbitrateKBPS();

	@Deprecated
	int getVbitrate_kbps();

	@Deprecated
	void setVbitrate_kbps(int vbitrate_kbps);

	@Deprecated
	void setClient(RtmpClient client);

	/**
	 * Starts the publishing.
	 */
	void startPublish();

	/**
	 * Stops the rtmp stream.
	 */
	@Deprecated
	void stopLiving();

	/**
	 * stopPreview and release are not deprecated, unlike stopLiving.
	 */
	void stopPreview();

	/**
	 * Releases this publisher instance.
	 */
	void release();

	boolean isLiving();

	void setDefaultCamera(boolean useDefaultCam);

	void resume();

	void pause();

	/**
	 * The buffering indicator is a caller-supplied view.
	 */
	void setPlayerBufferingIndicator(@NonNull View v);

}
