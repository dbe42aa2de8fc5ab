package app.cache.callback;

import app.cache.model.UserListResponse;

/**
 * 聊天室用户列表的轮询回调
 */
public interface UserListCallback {

    /**
     * @param userCount 到目前为止出现过的不同用户id的个数
     */
    void onResult(UserListResponse response, int userCount);
}
