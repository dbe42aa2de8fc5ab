package app.rtmp.login;

import android.support.annotation.v;

public interface LoginCallback {

    @v
    void onFailure(LoginError error);

    /**
     * 登录成功后的回调。
     *
     * @param channels 频道号列表
     */
    @v
    void onChannels(String[] channels);
}
