package app.rtmp.login;

import android.support.annotation.k0;

import app.rtmp.config.LiveStreamConfig;

interface LoginStateListener {

    @k0
    void onSuccess(LiveStreamConfig config);

    @k0
    void onError(LoginError cause);
}
