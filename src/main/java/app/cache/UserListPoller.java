/*
 * Polls a chat room's user list on a daemon Timer and, after each fetch, hands the parsed response
 * and a running count of distinct user ids to the callback. The query string is fixed once in the
 * constructor, and the id set persists across polls and across stop and start. stopPolling drops
 * the timer, so a later startPolling creates a new one.
 */
package app.cache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import app.cache.callback.UserListCallback;
import app.cache.model.UserInfo;
import app.cache.model.UserListResponse;
import app.cache.net.HttpRequest;

/**
 * 轮询拉取聊天室用户列表
 */
public class UserListPoller {

    private String url = "https://apichat.polyv.net/front/listUsers?";
    private Timer timer;
    private String label;
    /**
     * Grows with every poll and is never cleared; it is written from the timer thread.
     */
    private Set<String> userIds;

    public UserListPoller(String roomId, String ts, int page, int len) {
        label = ts;
        url += "roomId=" + roomId + "&page=" + page + "&len=" + len;

        timer = new Timer(true);
        userIds = new HashSet<>();
    }
    /**
     * 轮询拉取
     *
     * @param period 轮询周期
     */
    public void startPolling(long period, final UserListCallback callback) {
        if (timer == null) {
            timer = new Timer(true);
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                HttpRequest request = HttpRequest.create(url, "GET", 0);
                String response = request.execute();
                try {
                    if (callback != null) {
                        UserListResponse userListResponse = UserListResponse.parse(response);
                        List<UserInfo> userInfos = userListResponse.getUsers();
                        // Example: a first poll with users A and B reports 2; a second returning B
                        // and C reports 3, because B is already in the set.
                        if (userInfos.size() > 0){
                            for (int i=0; i<userInfos.size(); i++){
                                userIds.add(userInfos.get(i).getId());
                            }

                        }
                        callback.onResult(userListResponse, userIds.size());
                    }
                } catch (JSONException e) {
                }
            }
        };
        // Runs at once, then repeats every period milliseconds with fixed-delay scheduling; each
        // call adds another task to the same timer.
        timer.schedule(task, 0L, period);
    }

    public void stopPolling() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }
}
