/*
 * Public result callback for login and autoLogin; LoginManager posts at most one of these methods
 * per attempt through its handler.
 */
package app.rtmp.login;

import android.support.annotation.MainThread;

public interface LoginCallback {

    @MainThread
    void onFailure(LoginError error);

    /**
     * 登录成功后的回调。
     *
     * @param channels 频道号列表
     */
    @MainThread
    void onChannels(String[] channels);
}
