/*
 * Sends a signed POST that changes a channel's authorization type, optionally with an access code
 * and a price, and reports success through AuthCallback. The form body and the upper-case MD5
 * signature are built on the calling thread. The request itself runs on a single-thread executor,
 * so calls go out one at a time in submission order and the callback fires on that worker thread.
 */
package app.cache;

import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.callback.AuthCallback;
import app.cache.net.HttpRequest;
import app.cache.net.Md5Utils;

/**
 * 修改频道授权方式类
 */
public class ChannelSettingApi {

    private String baseUrl = "https://api.polyv.net/live/v1/channelSetting/";

    private static final String SIGN_KEY = "YOUR_SIGN_SECRET";

    /**
     * Values meant for the authType argument of updateChannelAuth.
     */
    public static final String AUTH_NONE = "none";
    public static final String AUTH_CODE = "code";
    public static final String AUTH_PAY = "pay";

    private ExecutorService executor = Executors.newSingleThreadExecutor();


    public void updateChannelAuth(final String channelId, String authType, String authCode, double price, final AuthCallback callback) {
        final String url = baseUrl + channelId;
        StringBuilder postParams = new StringBuilder();
        postParams.append("authType")
                .append("=")
                .append(authType);
        postParams.append("&")
                .append("ptime")
                .append("=")
                .append(System.currentTimeMillis());
        if (!TextUtils.isEmpty(authCode)) {
            postParams.append("&").append("authCode").append("=").append(Uri.encode(authCode));
        }
        // The price is sent only when positive, so 0 or a negative value leaves the field out; a
        // double is appended in Java's default form, e.g. 9.9 gives "price=9.9" and 10 gives
        // "price=10.0".
        if (price > 0) {
            postParams.append("&").append("price").append("=").append(price);
        }

        // 签名：md5(密钥 + "authType=" + authType + "channelId=" + channelId + 密钥)，再转大写
        StringBuilder sb = new StringBuilder();
        sb.append(SIGN_KEY);
        sb.append("authType=").append(authType);
        sb.append("channelId=").append(channelId);
        sb.append(SIGN_KEY);

        String sign = Md5Utils.md5HexStrict(sb.toString()).toUpperCase();
        postParams.append("&")
                .append("sign")
                .append("=")
                .append(sign);

        if (executor == null) executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // One retry allows at most two connection attempts, with a 5 second pause between
                // them.
                HttpRequest request = HttpRequest.create(url, "POST", 1, false, false);
                String response = request.execute(postParams.toString());
                // A null callback still sends the request; only the result is dropped.
                if (callback != null) {
                    try {
                        // A failed request comes back as an empty string or "response code is N".
                        // Neither is a JSON object, so both land in the catch and report false.
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.optString("status");
                        if(status.equals("success")) {
                            callback.onResult(true);
                        } else {
                            callback.onResult(false);
                        }
                    } catch (JSONException e) {
                        callback.onResult(false);
                    }
                }
            }
        });
    }
}
