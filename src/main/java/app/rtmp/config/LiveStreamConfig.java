/*
 * Holds one push session: the constructor fixes the push endpoint, and setters called after login
 * fill in the rest, which stays null until set. Some values are reached under two names.
 * setUrlProtected writes the flag that isSuffixedUrl reads. setAppSecret writes the value that
 * both getUserToken and getAccessToken return.
 */
package app.rtmp.config;

/**
 * 登录后得到的推流会话信息
 */
public class LiveStreamConfig {

    private final String pushUrlPrefix;
    private final String server;
    private final String app;
    private final String streamName;
    /**
     * Fixed at construction with no setter, so a different push mode needs a new config.
     */
    private final boolean ngbPush;
    private final String backupUrl;

    private String streamSuffix;
    private boolean suffixedUrl;
    private String preview;
    private String nickname;
    private String avatar;
    private String appId;
    private String userToken;
    /**
     * Kept as the string given, with no parsing or range check.
     */
    private String bitrate;
    private String userNumber;
    private String[] channels;

    /**
     * @param pushUrlPrefix 推流地址前缀，拼上流名即推流地址
     * @param ngbPush       为true时使用NGB推流
     */
    public LiveStreamConfig(String pushUrlPrefix, String server, String app, String streamName, boolean ngbPush, String backupUrl) {
        this.pushUrlPrefix = pushUrlPrefix;
        this.server = server;
        this.app = app;
        this.streamName = streamName;
        this.ngbPush = ngbPush;
        this.backupUrl = backupUrl;
    }

    public String getPushUrlPrefix() {
        return pushUrlPrefix;
    }

    public String getStreamName() {
        return streamName;
    }

    public boolean isNgbPush() {
        return ngbPush;
    }

    public void setSuffix(String suffix) {
        this.streamSuffix = suffix;
    }

    public String getStreamSuffix() {
        return streamSuffix;
    }

    /**
     * Stored in suffixedUrl, which stays false until this is called.
     */
    public void setUrlProtected(boolean urlProtected) {
        this.suffixedUrl = urlProtected;
    }

    public boolean isSuffixedUrl() {
        return suffixedUrl;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * appSecret即用户令牌，也是登录后的accessToken
     */
    public void setAppSecret(String appSecret) {
        // One field backs both getters below, so they can never disagree.
        this.userToken = appSecret;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getAccessToken() {
        return userToken;
    }

    /**
     * 最大码率，单位kbps
     */
    public void setMaxRate(String maxRate) {
        this.bitrate = maxRate;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setChannels(String[] channels) {
        // Keeps the caller's array reference, so later changes to that array show through
        // getChannels.
        this.channels = channels;
    }

    public String[] getChannels() {
        return channels;
    }
}
