/*
 * Parses the userlist array into UserInfo objects, keeping the array order.
 */
package app.cache.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天室用户列表，服务器返回的userlist数组
 */
public class UserListResponse {

    private final List<UserInfo> users = new ArrayList<>();

    /**
     * 不是JSON对象或者没有userlist数组时抛出JSONException
     */
    public static UserListResponse parse(String json) throws JSONException {
        // getJSONArray throws when the key is absent or not an array, and getJSONObject below
        // throws for any element that is not an object, so a partly bad list yields no response at
        // all.
        JSONArray userlist = new JSONObject(json).getJSONArray("userlist");
        UserListResponse response = new UserListResponse();
        for (int i = 0; i < userlist.length(); i++) {
            response.users.add(new UserInfo(userlist.getJSONObject(i)));
        }
        return response;
    }

    public List<UserInfo> getUsers() {
        // Returns the internal list itself, not a copy.
        return users;
    }
}
