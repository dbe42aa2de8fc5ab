/*
 * Runs the login request on the thread that calls run and reports the outcome through
 * LoginStateListener. run checks its inputs and calls requestLogin, which builds a signed form
 * body and retries postForm until a JSON object parses. It then maps the response's status and
 * live scene either to a LiveStreamConfig or to a numbered LoginError. Every path returns after at
 * most one listener call, and the listener runs on this same thread, so any thread switch is up to
 * the listener.
 */
package app.rtmp.login;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

import app.rtmp.config.LiveStreamConfig;
import app.rtmp.report.CrashReporter;
import app.rtmp.util.ErrorUtil;

class LoginTask implements Runnable {
    private static final String TAG = LoginTask.class.getSimpleName();

    private final String account;
    private final String password;
    /**
     * May be null; every notify path checks it, so a null listener simply drops the result.
     */
    private final LoginStateListener listener;

    LoginTask(String account, String password, LoginStateListener listener) {
        this.account = account;
        this.password = password;
        this.listener = listener;
    }

    @Override
    public void run() {
        // An empty account gives code 5 and an empty password code 6, matching autoLogin's codes.
        // Checking here also covers login, which passes its arguments through unchecked.
        if (TextUtils.isEmpty(account)) {
            notifyFailureCode(5);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            notifyFailureCode(6);
            return;
        }

        // null means none of the three attempts returned a body that parsed as JSON; this is
        // reported as code 8.
        JSONObject res = requestLogin(account, password, null);
        if (null == res) {
            notifyFailureCode(8);
            return;
        }

        // A missing or empty status is code 1. "error" becomes code 2 carrying the server's msg,
        // "ok" proceeds, and any other value falls through to code 4 at the end.
        String status = res.optString("status", "");
        if (TextUtils.isEmpty(status)) {
            notifyFailureCode(1);
            return;
        }

        if ("error".equals(status)) {
            if (null != listener) {
                LoginError loginError = new LoginError(2);

                loginError.setMessage(res.optString("msg", ""));
                listener.onError(loginError);
            }
        } else if ("ok".equals(status)) {

            // Only the alone and topclass scenes build a session, and a missing liveScene counts
            // as alone. Any other scene gets code 9 with a fixed message.
            String liveScene = res.optString("liveScene", "alone");
            if ("alone".equals(liveScene) || "topclass".equals(liveScene)) {

                String isNgbEnabled = res.optString("isNgbEnabled", "NO");
                String url;
                String backupUrl;
                String suffix;
                boolean ngbPush;
                boolean isProtected;
                // There are three address modes. With isNgbEnabled Y, ngbUrl is the main address,
                // bakUrl the backup, and ngbPush is set. Otherwise a protected URL uses bakUrl
                // plus suffix with no backup, and the plain case uses url alone. isUrlProtected is
                // read only when isNgbEnabled is not Y.
                if ("Y".equals(isNgbEnabled)) {
                    url = res.optString("ngbUrl", "");
                    suffix = "";
                    backupUrl = res.optString("bakUrl", "");
                    isProtected = false;
                    ngbPush = true;
                } else {
                    String isUrlProtected = res.optString("isUrlProtected", "NO");
                    if ("Y".equals(isUrlProtected)) {
                        // 推流地址受保护时使用备用地址及后缀
                        isProtected = true;
                        ngbPush = false;
                        url = res.optString("bakUrl", "");
                        suffix = res.optString("suffix", "");
                        backupUrl = "";
                    } else {

                        // 普通直播
                        url = res.optString("url", "");
                        suffix = "";
                        backupUrl = "";
                        isProtected = false;
                        ngbPush = false;
                    }
                }

                String streamId = res.optString("stream", "");

                // In every mode, an empty address or stream id counts as a malformed response
                // (code 4).
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(streamId)) {
                    notifyFailureCode(4);
                    return;
                }

                // 为了支持多房间直播（子房间直播）
                String childRoomEnabled = res.optString("childRoomEnabled", "N");
                String roomIds = res.optString("roomIds", "");
                String extractedAccount;
                // With child rooms on, the first entry of the comma-separated roomIds becomes the
                // user number and crash-report id, and the whole list becomes the channel list.
                // Otherwise the login account fills both roles.
                if ("Y".equals(childRoomEnabled)) {
                    String[] array = roomIds.split(",");
                    if (0 != array.length) {
                        extractedAccount = array[0];
                    } else {
                        extractedAccount = account;
                    }
                } else {
                    extractedAccount = account;
                }
                // Only stores the id on the reporter object; setUserId does not pass it to the
                // crash library.
                CrashReporter.getInstance()
                        .setUserId(extractedAccount);

                String server;
                String app;

                try {
                    String pure = url.substring(url.contains("rtmp://") ? 7 : 0);

                    server = pure.substring(0, pure.indexOf("/"));
                    app = pure.substring(pure.indexOf("/") + 1, pure.lastIndexOf("/"));
                } catch (Exception e) {
                    Log.e(TAG, ErrorUtil.formatForLog(e, -1));

                    // 将上述异常视为解析错误
                    notifyFailureCode(4);
                    return;
                }

                // url is passed unchanged alongside its parsed parts. Optional fields become empty
                // strings when absent, because optString without a fallback returns an empty
                // string.
                LiveStreamConfig session = new LiveStreamConfig(url, server, app, streamId, ngbPush, backupUrl);
                session.setSuffix(suffix);
                session.setUrlProtected(isProtected);
                session.setPreview(res.optString("preview"));

                session.setNickname(res.optString("nickname"));
                session.setAvatar(res.optString("avatar"));

                session.setAppId(res.optString("appId"));
                session.setAppSecret(res.optString("appSecret"));
                session.setMaxRate(res.optString("maxRate"));
                session.setUserNumber(extractedAccount);
                session.setChannels("Y".equals(childRoomEnabled) ? roomIds.split(",") : new String[]{account});

                notifySuccess(session);
            } else {
                // 仅支持普通直播场景(alone / topclass)的频道登录
                if (null != listener) {
                    LoginError loginError = new LoginError(9);
                    loginError.setMessage("请使用普通直播场景频道登录");
                    listener.onError(loginError);
                }
            }

        } else {
            notifyFailureCode(4);
        }
    }

    /**
     * Makes up to three attempts and returns the first body that parses as JSON, or null if none
     * does. Each attempt takes a fresh timestamp, so the sign, a digest over a fixed prefix, the
     * account, the password digest and the timestamp, changes on every try. The account is sent as
     * both number and account, and a non-null exceptions list collects failure descriptions.
     */
    private JSONObject requestLogin(String account, String password, ArrayList<String> exceptions) {
        JSONObject result = null;
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < 3; i++) {
            long timestamp = System.currentTimeMillis();
            String passwordHash = ErrorUtil.digest(password);
            // 计算sign
            String sign = ErrorUtil.digest(String.format("live.acmelive.example%s%s%s", account, passwordHash, timestamp));

            // One builder is reused and emptied on each attempt, so bodies do not pile up.
            builder.delete(0, builder.length());
            builder.append("number=");
            builder.append(account);
            builder.append("&account=");
            builder.append(account);
            builder.append("&passwd=");
            builder.append(passwordHash);
            builder.append("&sign=");
            builder.append(sign);
            builder.append("&timestamp=");
            builder.append(timestamp);

            String body = postForm(builder.toString(), exceptions);
            // postForm returns an empty body for both non-200 responses and transport errors, so
            // the loop moves straight to the next attempt.
            if (TextUtils.isEmpty(body)) {
                continue;
            }

            try {
                result = new JSONObject(body);
            } catch (JSONException e) {
                if (null != exceptions) {
                    exceptions.add(ErrorUtil.describe(e));
                }
            }
            // Only a successful parse sets result, so a parse failure leaves it null and the loop
            // goes on.
            if (null != result) {
                return result;
            }
        }
        return result;
    }

    /**
     * Posts the form body as UTF-8 and returns the response body decoded as UTF-8. Any non-200
     * code or exception gives an empty string instead. Connect and read each time out after 10
     * seconds, and this blocks the calling thread.
     */
    private String postForm(String params, ArrayList<String> exceptions) {
        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;

        InputStream inputStream = null;
        ReadableByteChannel readableByteChannel = null;

        ByteArrayOutputStream bout = null;
        WritableByteChannel writableByteChannel = null;

        String result = "";

        try {
            URL url = new URL("https://api.acmelive.example/live/api/v2/teacher_login.json");

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.connect();

            writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");

            writer.write(params);
            writer.flush();

            int responseCode = connection.getResponseCode();

            if (HttpURLConnection.HTTP_OK == responseCode) {
                inputStream = connection.getInputStream();

                readableByteChannel = Channels.newChannel(inputStream);

                bout = new ByteArrayOutputStream();
                writableByteChannel = Channels.newChannel(bout);

                // Copies the stream through a 1024-byte buffer: flip exposes the bytes just read
                // for writing, and clear readies the buffer for the next read. The loop stops when
                // read returns -1 at end of stream.
                ByteBuffer buffer = ByteBuffer.allocate(1024);
                while (readableByteChannel.read(buffer) != -1) {
                    buffer.flip();
                    writableByteChannel.write(buffer);
                    buffer.clear();
                }

                buffer.clear();

                result = new String(bout.toByteArray(), "UTF-8");
            } else {

                if (null != exceptions) {
                    exceptions.add("response code error " + responseCode);
                }

                Log.d(TAG, String.valueOf(responseCode));

            }
        } catch (Exception e) {
            Log.e(TAG, ErrorUtil.formatForLog(e, -1));

            if (null != exceptions) {
                exceptions.add(ErrorUtil.describe(e));
            }
        } finally {
            // Each resource is closed in its own try, so one failing close does not skip the rest.
            // Close errors are only logged, and the connection is disconnected last.
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e(TAG, ErrorUtil.formatForLog(e, -1));

                }
            }

            if (null != writableByteChannel) {
                try {
                    writableByteChannel.close();
                } catch (IOException e) {
                    Log.e(TAG, ErrorUtil.formatForLog(e, -1));

                }
            }
            if (null != bout) {
                try {
                    bout.close();
                } catch (IOException e) {
                    Log.e(TAG, ErrorUtil.formatForLog(e, -1));

                }
            }

            if (null != readableByteChannel) {
                try {
                    readableByteChannel.close();
                } catch (IOException e) {
                    Log.e(TAG, ErrorUtil.formatForLog(e, -1));

                }
            }

            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, ErrorUtil.formatForLog(e, -1));

                }
            }

            if (null != connection) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Errors sent from here carry no message; only codes 2 and 9 set one.
     */
    private void notifyFailureCode(int code) {
        if (null != listener) {
            listener.onError(new LoginError(code));
        }
    }

    private void notifySuccess(LiveStreamConfig config) {
        if (null != listener) {
            listener.onSuccess(config);
        }
    }

}
