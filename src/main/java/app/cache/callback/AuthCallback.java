/*
 * Reports, as one boolean, whether changing a channel's authorization succeeded.
 */
package app.cache.callback;

/**
 * 修改频道授权方式的结果回调
 */
public interface AuthCallback {

    void onResult(boolean success);
}
