/*
 * Holds one chat event (speech, kick, notice, login and the like) with its sender, payload and
 * display flags, either parsed from JSON by fromJson or built locally. Static lastSentTime and
 * lastReceivedTime are shared by every instance. A message whose timestamp is more than
 * timeGapLimitMs after the previous one on the same timeline gets showTime set. ChatUser and
 * ChatValue are plain holders for the nested "user" and "value" objects.
 */
package app.chat;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessage {
    /**
     * The single-string constructor gives TYPE_NONE and the full constructor gives TYPE_LOCAL;
     * setChatType can change either.
     */
    public final static int TYPE_NONE = 0;
    public final static int TYPE_LOCAL = 1;
    public final static int TYPE_REMOTE = 2;

    private final static String EVENT_SPEAK = "SPEAK";
    public final static String EVENT_KICK = "KICK";  //踢人事件
    public final static String EVENT_SHIELD = "SHIELD";
    public final static String EVENT_CLOSEROOM = "CLOSEROOM";
    public final static String EVENT_GONGGAO = "GONGGAO"; //公告事件
    public final static String EVENT_LOGIN = "LOGIN"; //登陆事件
    private int chatType;//消息类型
    private boolean sendSuccess;//是否发送成功

    /**
     * Mutable and static, so a change affects the time check for every later message; the default
     * is 120000 ms.
     */
    public static int timeGapLimitMs = 2 * 60 * 1000;//大于这个就显示时间 默认2分钟
    private boolean showTime;
    private String event;
    private String id;
    private long time;
    private ChatUser user;
    private String content;
    private ChatValue value;
    private String[] values;
    private int onlineUserNumber;

    /**
     * Keeps the text as the only entry of values; time stays 0 and no gap check runs.
     */
    public ChatMessage(String chatContent) {
        values = new String[1];
        values[0] = chatContent;
        chatType = TYPE_NONE;
    }

    /**
     * Shared across all instances in the process; resetTimeGaps starts both timelines over.
     */
    private static long lastSentTime = 0;
    private static long lastReceivedTime = 0;

    /**
     * A zero timestamp is ignored, and the first message on a timeline never shows the time.
     * Example: previous 1000000 and new 1130000 give a gap of 130000 > 120000, so showTime is set;
     * a gap of exactly 120000 does not set it. The flag is only ever set, never cleared, and the
     * tracker moves to t either way.
     */
    private void checkTimeGap(long t, boolean isRemote) {
        if (t == 0) return;
        if (!isRemote) {
            if (lastSentTime != 0) {
                long gap = t - lastSentTime;
                if (gap > timeGapLimitMs) {
                    showTime = true;
                }
            }
            lastSentTime = t;
        } else {
            if (lastReceivedTime != 0) {
                long gap = t - lastReceivedTime;
                if (gap > timeGapLimitMs) {
                    showTime = true;
                }
            }
            lastReceivedTime = t;
        }
    }

    public static void resetTimeGaps() {
        lastSentTime = 0;
        lastReceivedTime = 0;
    }


    public void setOnlineUserNumber(int onlineUserNumber) {
        this.onlineUserNumber = onlineUserNumber;
    }

    public String getEvent() {
        return event;
    }

    public String getId() {
        return id;
    }

    public int getOnlineUserNumber() {
        return onlineUserNumber;
    }

    public long getTime() {
        return time;
    }

    public ChatUser getUser() {
        return user;
    }

    public ChatValue getValue() {
        return value;
    }

    public String[] getValues() {
        return values;
    }

    public boolean isSendSuccess() {
        return sendSuccess;
    }

    public boolean isShowTime() {
        return showTime;
    }

    @Override
    public String toString() {
        return "PolyvChatMessage{" +
                "event='" + event + '\'' +
                ", id='" + id + '\'' +
                ", time=" + time +
                ", user=" + user +
                ", content='" + content + '\'' +
                ", value=" + value +
                ", values=" + Arrays.toString(values) +
                ", chatType=" + chatType +
                ", isSendSuccess=" + sendSuccess +
                ", isShowTime=" + showTime +
                '}';
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    /**
     * Checks the time against the received timeline, so messages must be built in chronological
     * order for the gaps to be right.
     */
    public ChatMessage(String event, String content, String id, long time, ChatValue value, ChatUser user, String[] values) {
        this.event = event;
        this.content = content;
        this.id = id;
        this.time = time;
        this.value = value;
        this.user = user;
        this.values = values;
        this.chatType = TYPE_LOCAL;

        checkTimeGap(time, true);
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /**
     * Returns null for null input. Missing keys become "", 0 or false through the opt getters, and
     * value and user are built only when present as objects.
     */
    public static ChatMessage fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String event = jsonObject.optString("EVENT");
        int onlineUserNumber = jsonObject.optInt("onlineUserNumber");
        String content = jsonObject.optString("content");
        String id = jsonObject.optString("id");
        long time = jsonObject.optLong("time");

        JSONObject valueJson = jsonObject.optJSONObject("value");
        ChatValue value = null;
        if (valueJson != null) {
            boolean closed = valueJson.optBoolean("closed");
            String roomId = valueJson.optString("roomId");
            value = new ChatValue(closed, roomId);
        }

        JSONObject userJson = jsonObject.optJSONObject("user");
        ChatUser user = null;
        if (userJson != null) {
            String clientIp = userJson.optString("clientIp");
            String nick = userJson.optString("nick");
            String pic = userJson.optString("pic");
            // A protocol-relative picture path gets an "http:" scheme; a root-relative path gets a
            // fixed host prefix.
            if (pic.startsWith("//")) {
                pic = "http:" + pic;
            } else if (pic.startsWith("/")) {
                pic = "https://livestatic.media.example" + pic;
            }
            String roomId = userJson.optString("roomId");
            String uid = userJson.optString("uid");
            String userId = userJson.optString("userId");
            String userType = userJson.optString("userType");
            user = new ChatUser(clientIp, nick, pic, roomId, uid, userId, userType);
        }
        JSONArray valuesJson = jsonObject.optJSONArray("values");
        String[] values = null;
        if (valuesJson != null && valuesJson.length() >= 0) {
            // Each entry is read with optString, so every element becomes a string.
            values = new String[valuesJson.length()];
            for (int i = 0; i < valuesJson.length(); i++) {
                values[i] = valuesJson.optString(i);
            }
        }
        ChatMessage chatMessage = new ChatMessage(event, content, id, time, value, user, values);
        chatMessage.setOnlineUserNumber(onlineUserNumber);

        return chatMessage;
    }

    /**
     * Unlike the full constructor, this checks against the sent timeline.
     */
    public void setTime(long time) {
        this.time = time;
        checkTimeGap(time, false);
    }

    public void setUser(ChatUser user) {
        this.user = user;
    }


    public void setValues(String[] values) {
        this.values = values;
    }


    public void setValue(ChatValue value) {
        this.value = value;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getChatType() {
        return chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public void setSendSuccess(boolean sendSuccess) {
        this.sendSuccess = sendSuccess;
    }

    /**
     * Plain sender holder; fromJson has already turned pic into an absolute address where it was
     * relative.
     */
    public static class ChatUser {
        private String clientIp;
        private String nick;
        private String pic;
        private String roomId;
        private String uid;
        private String userId;
        private String userType;

        public ChatUser(String clientIp, String nick, String pic, String roomId, String uid, String userId, String userType) {
            this.clientIp = clientIp;
            this.nick = nick;
            this.pic = pic;
            this.roomId = roomId;
            this.uid = uid;
            this.userId = userId;
            this.userType = userType;
        }

        public String getClientIp() {
            return clientIp;
        }

        public String getNick() {
            return nick;
        }

        public String getPic() {
            return pic;
        }

        public String getRoomId() {
            return roomId;
        }

        public String getUid() {
            return uid;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserType() {
            return userType;
        }

        @Override
        public String toString() {
            return "User [clientIp=" + clientIp + ", " + "nick=" + nick + ", pic=" + pic + ", roomId=" + roomId + ", uid=" + uid
                    + ", userId=" + userId + ", userType=" + userType + "]";
        }

        public void setClientIp(String clientIp) {
            this.clientIp = clientIp;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setUserType(String userType) {
            this.userType = userType;
        }
    }

    /**
     * Holds the "closed" flag and room id from the JSON "value" object.
     */
    public static class ChatValue {
        private boolean closed;
        private String roomId;

        public ChatValue(boolean closed, String roomId) {
            this.closed = closed;
            this.roomId = roomId;
        }

        public void setClosed(boolean closed) {
            this.closed = closed;
        }

        public boolean isClosed() {
            return closed;
        }

        @Override
        public String toString() {
            return "Value{" +
                    "closed=" + closed +
                    ", roomId='" + roomId + '\'' +
                    '}';
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }
    }

}
