/*
 * Builds a chat-room user from one user-list JSON object; optString turns each missing key into an
 * empty string, and getId returns the userId field.
 */
package app.cache.model;

import org.json.JSONObject;

import app.chat.ChatMessage;

/**
 * 聊天室用户，字段与聊天消息中的用户相同
 */
public class UserInfo extends ChatMessage.ChatUser {

    UserInfo(JSONObject user) {
        super(user.optString("clientIp"), user.optString("nick"), user.optString("pic"), user.optString("roomId"),
                user.optString("uid"), user.optString("userId"), user.optString("userType"));
    }

    /**
     * 用户id即userId
     */
    public String getId() {
        return getUserId();
    }
}
