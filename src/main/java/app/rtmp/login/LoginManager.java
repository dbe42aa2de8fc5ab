/*
 * Starts logins: login and autoLogin each run a LoginTask on a new thread and relay its result to
 * a LoginCallback through mainHandler. On success, the LiveStreamConfig and its access token are
 * stored in static fields before the callback is posted, so getSession and getAccessToken already
 * return the new values when onChannels runs. login can keep the credentials Base64-encoded in
 * private SharedPreferences, and autoLogin reads them back. This state is shared across the
 * process, and each successful login replaces it.
 */
package app.rtmp.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.easefun.polyvrtmp.RtmpClient;

import java.nio.charset.Charset;

import app.rtmp.config.LiveStreamConfig;

public class LoginManager {
    private static final String TAG = LoginManager.class.getSimpleName();
    private static final String PREFS_NAME = "login_account_id"; // 存放登录帐号的SharedPreference文件名
    private static final String KEY_CHANNEL_ID = "channel_id_key";
    private static final String KEY_PASSWORD = "password_key";

    /**
     * Both stay null until the first successful login and are written from the login worker
     * thread.
     */
    private static LiveStreamConfig session;
    private static String accessToken;
    /**
     * new Handler() binds to the Looper of the thread that loads this class. Callbacks therefore
     * reach the main thread only if the class is first used there, and loading it on a thread
     * without a Looper throws.
     */
    private static Handler mainHandler = new Handler();

    public static String getAccessToken() {
        return accessToken;
    }

    /**
     * Base64 with DEFAULT flags over the platform default charset; decode reverses it with the
     * same charset.
     */
    private static String encode(String content) {
        byte[] encoded = Base64.encode(content.getBytes(), Base64.DEFAULT);
        return new String(encoded, Charset.defaultCharset());
    }

    public static LiveStreamConfig getSession() {
        return session;
    }

    private static String decode(String content) {
        byte[] decoded = Base64.decode(content.getBytes(), Base64.DEFAULT);
        return new String(decoded, Charset.defaultCharset());
    }

    /**
     * A null callback posts nothing, so the result is silently dropped. Posting rather than
     * calling directly moves the call off the login worker thread onto the handler's thread.
     */
    private static void notifyFailure(final LoginCallback callback, final LoginError error) {
        if (null == callback) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Same posting rule as notifyFailure, applied to the success path.
     */
    private static void notifyChannels(final LoginCallback callback, final String[] channels) {
        if (null == callback) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    callback.onChannels(channels);
                }
            }
        });
    }

    public static void login(final String account, final String password, final LoginCallback callback) {
        login(account, password, callback, null);
    }

    /**
     * @param context  用于存储帐号密码，后续用于自动登录。如果不需要存储，那么可传入null
     */
    public static void login(final String account, final String password, final LoginCallback callback, final Context context) {
        // 清除已存储的登录帐号
        if (null != context) {
            // Clearing before the attempt means a failed login leaves no stored credentials, so a
            // later autoLogin fails with code 5 instead of reusing the old account.
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit();

            editor.remove(KEY_CHANNEL_ID);
            editor.remove(KEY_PASSWORD);
            editor.apply();
        }

        // No reference to the thread is kept. The listener runs on it and hands results to the
        // handler thread via notifyFailure or notifyChannels.
        new Thread(new LoginTask(account, password,
                new LoginStateListener() {
                    @Override
                    public void onError(LoginError cause) {
                        notifyFailure(callback, cause);
                    }

                    @Override
                    public void onSuccess(LiveStreamConfig session) {
                        // 存储登录帐号
                        if (null != context) {
                            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                                    .edit();
                            // Credentials are written only after a successful login and only when
                            // a context was given.
                            editor.putString(KEY_CHANNEL_ID, encode(account));
                            editor.putString(KEY_PASSWORD, encode(password));
                            editor.apply();
                        }

                        LoginManager.session = session;
                        LoginManager.accessToken = session.getAccessToken();

                        notifyChannels(callback, session.getChannels());
                    }
                })).start();
    }

    /**
     * 使用已存储的帐号密码自动登录。错误码为5时表示没有已存储的帐号，错误码为6时表示没有已存储的密码
     *
     * @param callback
     * @param context
     */
    public static void autoLogin(final LoginCallback callback, Context context) {
        // Without a context nothing can be read, so this reports code 5, the same code as a
        // missing account.
        if (null == context) {
            notifyFailure(callback, new LoginError(5));
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Missing keys default to an empty string. An empty decoded value yields code 5 for the
        // account and code 6 for the password, and no thread is started.
        String storeAccount = sharedPreferences.getString(KEY_CHANNEL_ID, "");
        String storePassword = sharedPreferences.getString(KEY_PASSWORD, "");

        final String account = decode(storeAccount);
        final String password = decode(storePassword);

        if (TextUtils.isEmpty(account)) {
            notifyFailure(callback, new LoginError(5));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            notifyFailure(callback, new LoginError(6));
            return;
        }

        // Same task as in login, but stored credentials are left unchanged on both success and
        // failure.
        new Thread(new LoginTask(account, password,
                new LoginStateListener() {
                    @Override
                    public void onError(LoginError cause) {
                        notifyFailure(callback, cause);
                    }

                    @Override
                    public void onSuccess(LiveStreamConfig session) {
                        LoginManager.session = session;
                        LoginManager.accessToken = session.getAccessToken();

                        notifyChannels(callback, session.getChannels());
                    }
                })).start();
    }

    /**
     * 已弃用，始终返回null
     */
    @Deprecated
    public static RtmpClient getLegacySession() {
        return null;
    }
}
