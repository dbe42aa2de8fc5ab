/*
 * Reports, as one boolean, whether renaming a channel succeeded.
 */
package app.cache.callback;

/**
 * 更新频道名称的结果回调
 */
public interface UpdateCallback {

    void onResult(boolean success);
}
