/*
 * Holds one push session's channel, user number, user token and stream name, all fixed at
 * construction. It also holds a session id that starts as an empty string and can be replaced
 * later through setSessionId.
 */
package com.easefun.polyvsdk.rtmp.core.video;

/**
 * 直播推流消息
 */
class SessionInfo {
	private String sessionId = "";

	private final String channel;
	private final String userNumber;
	private final String userToken;
	private final String streamName;

	SessionInfo(String channel, String userNumber, String userToken, String streamName) {
		this.channel = channel;
		this.userNumber = userNumber;
		this.userToken = userToken;
		this.streamName = streamName;
	}

	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	String getChannel() {
		return channel;
	}

	String getUserNumber() {
		return userNumber;
	}

	String getUserToken() {
		return userToken;
	}

	String getStreamName() {
		return streamName;
	}

	String getSessionId() {
		return sessionId;
	}

}
