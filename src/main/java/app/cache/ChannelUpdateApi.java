/*
 * Renames a channel by POSTing ptime, the URL-encoded name and an upper-case MD5 signature to the
 * channel's update URL, then reports success through UpdateCallback. The signature is computed
 * from the unencoded name while the body carries the encoded one. The request runs on a
 * single-thread executor, so callbacks arrive on that worker thread in submission order.
 */
package app.cache;

import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.cache.callback.UpdateCallback;
import app.cache.net.HttpRequest;
import app.cache.net.Md5Utils;

/**
 * 更新频道名称类
 */
public class ChannelUpdateApi {

    private String baseUrl = "https://api.polyv.net/live/v1/channels/";

    private static final String SIGN_KEY = "YOUR_SIGN_SECRET";

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public void updateName(final String channelId, String channelName, final UpdateCallback callback) {
        final String url = baseUrl + channelId + "/update";
        StringBuilder postParams = new StringBuilder();
        // 签名：md5(密钥 + "channelId=" + channelId + "name=" + name + 密钥)，再转大写
        StringBuilder sb = new StringBuilder();
        sb.append(SIGN_KEY);
        sb.append("channelId=").append(channelId);
        sb.append("name=").append(channelName);
        sb.append(SIGN_KEY);
        String sign = Md5Utils.md5HexStrict(sb.toString()).toUpperCase();

        // ptime carries the current epoch time in milliseconds.
        postParams.append("ptime")
                .append("=")
                .append(System.currentTimeMillis());
        postParams.append("&")
                .append("name")
                .append("=")
                .append(Uri.encode(channelName));
        postParams.append("&")
                .append("sign")
                .append("=")
                .append(sign);

        if (executor == null) executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // With one retry the call makes at most two connection attempts, sleeping 5
                // seconds after a failed one.
                HttpRequest request = HttpRequest.create(url, "POST", 1, false, false);
                String response = request.execute(postParams.toString());
                if (callback != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.optString("status");
                        // Only a top-level "status" of exactly "success" counts as success. A
                        // missing status reads as an empty string through optString and reports
                        // false, as does any reply that is not JSON.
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
