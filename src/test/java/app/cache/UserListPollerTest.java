/*
 * Starts a UserListPoller against a room seeded with two users. It checks each callback's user
 * list and the running count of distinct ids, then checks that stopPolling ends the callbacks. A
 * second test checks that parse rejects JSON that lacks userlist.
 */
package app.cache;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.cache.callback.UserListCallback;
import app.cache.model.UserListResponse;
import app.standin.Await;
import app.standin.IngestStandIn;
import app.standin.LiveServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UserListPollerTest {

    @Test
    public void pollingReportsUsersAndDistinctCountUntilStopped() throws Exception {
        IngestStandIn ingest = new IngestStandIn();
        final LiveServiceStandIn service = new LiveServiceStandIn(ingest, "secret");
        try {
            service.joinRoom("r1", "u1", "Ann");
            service.joinRoom("r1", "u2", "Bob");
            final List<Integer> counts = new ArrayList<>();
            final List<UserListResponse> responses = new ArrayList<>();
            UserListPoller poller = new UserListPoller("r1", "ts", 1, 10);
            poller.startPolling(100, new UserListCallback() {
                @Override
                public void onResult(UserListResponse response, int userCount) {
                    // The poller calls back on another thread, so both lists are guarded by counts
                    // as the lock, which awaitCount and the final checks also take.
                    synchronized (counts) {
                        responses.add(response);
                        counts.add(userCount);
                    }
                }
            });
            // u1 and u2 give a count of 2, and the first response lists them in join order.
            awaitCount(counts, 2);
            assertEquals("u1", responses.get(0).getUsers().get(0).getId());
            assertEquals("Bob", responses.get(0).getUsers().get(1).getNick());

            // a user who joins between polls raises the count; one who leaves does not lower it
            service.leaveRoom("r1", "u1");
            service.joinRoom("r1", "u3", "Cid");
            // u1, u2 and u3 are three distinct ids, so the count becomes 3 even though only two
            // users remain.
            awaitCount(counts, 3);

            poller.stopPolling();
            // The first pause lets a poll already under way report before the baseline is taken;
            // the second pause must then add no call.
            Await.idleFor(150);
            int calls;
            synchronized (counts) {
                calls = counts.size();
            }
            Await.idleFor(400);
            synchronized (counts) {
                assertEquals(calls, counts.size());
            }
        } finally {
            service.stop();
            ingest.close();
        }
    }

    private static void awaitCount(final List<Integer> counts, final int count) throws Exception {
        Await.until("a count of " + count, 10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (counts) {
                    // Only the latest count is compared, so an earlier report of the target value
                    // is not enough.
                    return !counts.isEmpty() && counts.get(counts.size() - 1) == count;
                }
            }
        });
    }

    @Test(expected = JSONException.class)
    public void aListWithoutUserlistIsRefused() throws Exception {
        UserListResponse.parse("{\"users\":[]}");
    }
}
