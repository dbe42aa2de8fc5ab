/*
 * Package-private link from LoginTask back to LoginManager; both methods run on the login worker
 * thread.
 */
package app.rtmp.login;

import android.support.annotation.WorkerThread;

import app.rtmp.config.LiveStreamConfig;

interface LoginStateListener {

    @WorkerThread
    void onSuccess(LiveStreamConfig config);

    @WorkerThread
    void onError(LoginError cause);
}
