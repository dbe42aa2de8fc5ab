/*
 * Drives LoginManager.login and autoLogin against the services built in setup, with one channel
 * for each kind of account, and checks the callback, the session and the kept account. Results
 * reach a LoginCallback on the main thread. Result records them, and await idles the main looper
 * until a channel list or an error arrives. The session is static on LoginManager, so each login
 * replaces what getSession returns. Only logins given a Context keep the account in shared
 * preferences for autoLogin.
 */
package app.rtmp.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import app.rtmp.config.LiveStreamConfig;
import app.standin.Await;
import app.standin.IngestStandIn;
import app.standin.LiveServiceStandIn;
import app.standin.LiveServiceStandIn.Channel;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    private IngestStandIn ingest;
    private LiveServiceStandIn service;
    private Context context;

    /** Records the outcome of one login, and whether it came on the main thread. */
    public static class Result implements LoginCallback {
        public String[] channels;
        public LoginError error;
        boolean onMainThread;

        @Override
        public void onFailure(LoginError error) {
            this.error = error;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onChannels(String[] channels) {
            this.channels = channels;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        /**
         * Idles the main looper until either callback has fired, failing the test after 20
         * seconds.
         */
        public Result await() throws Exception {
            Await.until("login", 20000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return channels != null || error != null;
                }
            });
            return this;
        }
    }

    @Before
    public void startStandIns() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ingest = new IngestStandIn();
        // Each channel is given an account, a password and a stream name, as the session
        // assertions read them back. The four extra channels each set one property: suffix, ngb,
        // roomIds or liveScene.
        Channel protectedChannel = new Channel("1002", "pw2", "s1002");
        protectedChannel.suffix = "?key=abc";
        Channel ngbChannel = new Channel("1003", "pw3", "s1003");
        ngbChannel.ngb = true;
        Channel childRooms = new Channel("1004", "pw4", "s1004");
        childRooms.roomIds = "2001,2002";
        Channel otherScene = new Channel("1005", "pw5", "s1005");
        otherScene.liveScene = "ppt";
        service = new LiveServiceStandIn(ingest, "secret", new Channel("1001", "pw1", "s1001"), protectedChannel,
                ngbChannel, childRooms, otherScene);
    }

    @After
    public void stopStandIns() {
        // Stops the service before closing the ingest, the reverse of the order they were built
        // in.
        service.stop();
        ingest.close();
    }

    private static Result login(String account, String password, Context context) throws Exception {
        Result result = new Result();
        LoginManager.login(account, password, result, context);
        return result.await();
    }

    @Test
    public void loginGivesChannelsAndSessionOnMainThread() throws Exception {
        Result result = login("1001", "pw1", context);
        assertNull(result.error);
        assertTrue(result.onMainThread);
        // A plain channel's list holds only its own account.
        assertArrayEquals(new String[]{"1001"}, result.channels);
        LiveStreamConfig session = LoginManager.getSession();
        assertEquals(ingest.pushUrlPrefix(), session.getPushUrlPrefix());
        assertEquals("s1001", session.getStreamName());
        assertEquals("1001", session.getUserNumber());
        assertFalse(session.isNgbPush());
        assertFalse(session.isSuffixedUrl());
        // The session's user token is the channel's appSecret, and getAccessToken returns the same
        // value.
        assertEquals(service.channel("1001").appSecret, session.getUserToken());
        assertEquals(session.getUserToken(), LoginManager.getAccessToken());
        // Because this login was given a Context, the account is kept under this preferences file
        // and key, which autoLogin reads later.
        assertTrue(context.getSharedPreferences("login_account_id", Context.MODE_PRIVATE).contains("channel_id_key"));
    }

    @Test
    public void channelKindsGiveTheSessionValuesTheViewReads() throws Exception {
        // These logins pass a null Context, so only the session changes and no account is kept.
        login("1002", "pw2", null);
        assertTrue(LoginManager.getSession().isSuffixedUrl());
        assertEquals("?key=abc", LoginManager.getSession().getStreamSuffix());
        assertEquals(ingest.pushUrlPrefix(), LoginManager.getSession().getPushUrlPrefix());

        login("1003", "pw3", null);
        assertTrue(LoginManager.getSession().isNgbPush());
        assertFalse(LoginManager.getSession().isSuffixedUrl());

        // A channel with room ids lists those rooms as its channels, and the session's user number
        // becomes the first room id rather than the account.
        Result childRooms = login("1004", "pw4", null);
        assertArrayEquals(new String[]{"2001", "2002"}, childRooms.channels);
        assertEquals("2001", LoginManager.getSession().getUserNumber());
    }

    @Test
    public void refusalsGiveLoginTaskCodes() throws Exception {
        // Codes checked here: 5 for an empty account, 6 for an empty password, 2 with a fixed
        // message for a wrong password, 9 for the channel whose liveScene is ppt, and 8 once the
        // service has stopped.
        assertEquals(5, login("", "pw1", null).error.getCode());
        assertEquals(6, login("1001", "", null).error.getCode());
        Result wrongPassword = login("1001", "nope", null);
        assertEquals(2, wrongPassword.error.getCode());
        assertEquals("帐号或密码错误", wrongPassword.error.getMessage());
        Result otherScene = login("1005", "pw5", null);
        assertEquals(9, otherScene.error.getCode());
        // Refusals also arrive on the main thread.
        assertTrue(otherScene.onMainThread);
        service.stop();
        assertEquals(8, login("1001", "pw1", null).error.getCode());
    }

    @Test
    public void autoLoginUsesTheKeptAccount() throws Exception {
        // The second login has a null Context, so it changes the session but not the kept account,
        // and autoLogin logs back into 1001.
        login("1001", "pw1", context);
        login("1002", "pw2", null);
        Result result = new Result();
        LoginManager.autoLogin(result, context);
        assertArrayEquals(new String[]{"1001"}, result.await().channels);
        assertEquals("s1001", LoginManager.getSession().getStreamName());

        // Clearing the preferences leaves autoLogin no account, and it reports the same code 5 as
        // an empty account does.
        context.getSharedPreferences("login_account_id", Context.MODE_PRIVATE).edit().clear().commit();
        Result nothingKept = new Result();
        LoginManager.autoLogin(nothingKept, context);
        assertEquals(5, nothingKept.await().error.getCode());
    }
}
