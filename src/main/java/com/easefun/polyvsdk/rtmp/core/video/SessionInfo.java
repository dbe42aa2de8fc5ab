package com.easefun.polyvsdk.rtmp.core.video;

/**
 * 直播推流消息
 */
class SessionInfo {
	/**
	 * Starts as an empty string rather than null until setSessionId is called. The other fields
	 * are fixed at construction.
	 */
	private String sessionId = "";

	private final String serverUrl;
	private final String channelId;
	private final String userId;
	private final String secret;

	SessionInfo(String serverUrl, String channelId, String userId, String secret) {
		this.serverUrl = serverUrl;
		this.channelId = channelId;
		this.userId = userId;
		this.secret = secret;
	}

	/**
	 * Stores the value as given, null included.
	 */
	void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	String getServerUrl() {
		return serverUrl;
	}

	String getChannelId() {
		return channelId;
	}

	String getUserId() {
		return userId;
	}

	String getSecret() {
		return secret;
	}

	String getSessionId() {
		return sessionId;
	}

}
