/*
 * Drives PolyvRTMPView through its life under Robolectric: preparing the camera with
 * setVideoResolution, connecting to a channel, going live, adapting the bitrate, and stopping,
 * against an IngestStandIn that records which stream paths arrive and a LiveServiceStandIn that
 * serves three channels. Events records every listener callback of one view as a string, and the
 * tests block on those strings with Await instead of sleeping. LoginManager keeps its session in
 * static state, so each test that connects logs in first. The order the helpers keep is: login,
 * setVideoResolution awaited until "prepared", then connect and wait for "living" or an error
 * code.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.rtmp.login.LoginManager;
import app.rtmp.login.LoginManagerTest;
import app.rtmp.push.sdk.media.configuration.CameraConfiguration.CameraFacing;
import app.rtmp.push.sdk.media.stream.sender.rtmp.RtmpSender;
import app.rtmp.push.sdk.media.video.effect.BeautyEffect;
import app.rtmp.push.sdk.media.video.effect.FilterEffect;
import app.standin.Await;
import app.standin.IngestStandIn;
import app.standin.LiveServiceStandIn;
import app.standin.LiveServiceStandIn.Channel;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnCallbackSessionIdListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnCameraChangeListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnDisconnectionListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnErrorListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnLivingStartSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnOpenCameraSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnPreparedListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnPublishFailListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnTakePictureListener;

@RunWith(RobolectricTestRunner.class)
public class PolyvRTMPViewTest {

    private IngestStandIn ingest;
    private LiveServiceStandIn service;
    private Activity activity;

    /** Every listener event of one view, in order: "prepared", "error:10001", "session:abc", ... */
    static class Events implements OnPreparedListener, OnErrorListener, OnOpenCameraSuccessListener, OnCameraChangeListener,
            OnLivingStartSuccessListener, OnDisconnectionListener, OnPublishFailListener, OnTakePictureListener,
            OnCallbackSessionIdListener {
        /**
         * Written only through add while holding this object's lock; readers from outside, such as
         * sessionIdOf and the counting in the session test, must synchronize on the Events object
         * too.
         */
        final List<String> log = new ArrayList<>();

        /**
         * All nine listeners are registered here, so callbacks fired before construction are lost;
         * that is why the tests build Events before calling setVideoResolution.
         */
        Events(PolyvRTMPView view) {
            view.setOnPreparedListener(this);
            view.setOnErrorListener(this);
            view.setOnOpenCameraSuccessListener(this);
            view.setOnCameraChangeListener(this);
            view.setOnLivingStartSuccessListener(this);
            view.setOnDisconnectionListener(this);
            view.setOnPublishFailListener(this);
            view.setOnTakePictureListener(this);
            view.setOnCallbackSessionIdListener(this);
        }

        synchronized void add(String event) {
            log.add(event);
        }

        /**
         * An exact match, so "error:10017" matches only that code and never a longer one.
         */
        synchronized boolean has(String event) {
            return log.contains(event);
        }

        /**
         * The failure message is built once, before waiting, so it shows the log as it stood when
         * the wait began rather than when it timed out.
         */
        void await(final String event) throws Exception {
            Await.until(event + ", seen " + log, 15000, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return has(event);
                }
            });
        }

        public void onPrepared() { add("prepared"); }
        /**
         * Only the code is kept, so two errors with the same code log two identical entries; the
         * session test relies on that when it counts them.
         */
        public void onError(RtmpError error) { add("error:" + error.getCode()); }
        public void onOpenCameraSuccess() { add("opened"); }
        public void onCameraChange() { add("changed"); }
        public void onLivingStartSuccess() { add("living"); }
        public void onDisconnection() { add("disconnected"); }
        public void onPublishFail() { add("publishFail"); }
        public void onTakePicture(Bitmap bitmap) { add("picture"); }
        public void onCallbackSessionId(String sessionId) { add("session:" + sessionId); }
        public void onCallbackSessionReady() { add("sessionReady"); }
    }

    /**
     * Three channels: 1001 is plain, 1002 carries a "?key=abc" suffix that must appear on its
     * stream path, and 1003 is flagged ngb so its push depends on service.ngbEdgeUp. The camera
     * feature and permission are granted up front, and the failure tests revoke them themselves.
     */
    @Before
    public void setUp() throws Exception {
        ingest = new IngestStandIn();
        Channel protectedChannel = new Channel("1002", "pw", "s1002");
        protectedChannel.suffix = "?key=abc";
        Channel ngbChannel = new Channel("1003", "pw", "s1003");
        ngbChannel.ngb = true;
        service = new LiveServiceStandIn(ingest, "secret", new Channel("1001", "pw", "s1001"), protectedChannel, ngbChannel);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        service.stop();
        ingest.close();
    }

    /**
     * setContentView replaces the activity's previous content, so an earlier view made in the same
     * test is detached when a new one is created.
     */
    private PolyvRTMPView newView() {
        PolyvRTMPView view = new PolyvRTMPView(activity);
        activity.setContentView(view);
        return view;
    }

    /**
     * Orientation 0 gives a landscape size and 1 a portrait one, as preparingGivesTheProfileValues
     * checks.
     */
    private Events prepare(PolyvRTMPView view, int quality, int orientation) throws Exception {
        Events events = new Events(view);
        view.setVideoResolution(quality, orientation);
        events.await("prepared");
        return events;
    }

    /** Prepares the view and connects it to channel 1001, logged in, until it is living. */
    private Events goLive(PolyvRTMPView view, int quality) throws Exception {
        // Login must come before connect; prepare's wait for "prepared" also guarantees the camera
        // is ready before the push starts.
        login("1001", null);
        Events events = prepare(view, quality, 0);
        view.connect("1001", 1);
        events.await("living");
        return events;
    }

    /**
     * A null context is used by most tests; withoutASessionConnectLogsInAgain passes the activity
     * and later clears the login_account_id preferences to take away what that login kept.
     */
    private void login(String account, Context context) throws Exception {
        LoginManagerTest.Result result = new LoginManagerTest.Result();
        LoginManager.login(account, "pw", result, context);
        assertNull(result.await().error);
    }

    /** Logs in to the channel, connects a prepared view on line mode 1 and awaits its stream at the ingest. */
    private void assertPushesTo(String channel, String stream) throws Exception {
        login(channel, null);
        PolyvRTMPView view = newView();
        prepare(view, 1, 0);
        view.connect(channel, 1);
        // The arrived path must match in full, query suffix included, as "/live/s1002?key=abc"
        // shows.
        assertTrue(ingest.awaitArrived(stream, 10000));
        view.stopPreview();
    }

    /**
     * getDeclaredField only searches the given class and not its superclasses, so owner must be
     * the class that declares the field, which is why the resume test passes the camera's
     * superclass.
     */
    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Returns the id from the first "session:" entry, or null when none has arrived yet; the lock
     * matches the one add takes.
     */
    private static String sessionIdOf(Events events) {
        synchronized (events) {
            for (String event : events.log) {
                if (event.startsWith("session:")) {
                    return event.substring("session:".length());
                }
            }
        }
        return null;
    }

    @Test
    public void preparingGivesTheProfileValues() throws Exception {
        // Each row holds quality, long side, short side and video bitrate; for example, quality 2
        // gives 960 by 540 at 1000.
        int[][] sizes = {{1, 640, 360, 600}, {2, 960, 540, 1000}, {3, 1280, 720, 1000}};
        for (int[] size : sizes) {
            PolyvRTMPView landscape = newView();
            Events events = prepare(landscape, size[0], 0);
            // The camera must be reported open by the time "prepared" arrives, and every quality
            // runs at 25 fps.
            assertTrue(events.has("opened"));
            assertEquals(25, landscape.getVFPS());
            assertEquals(size[3], landscape.getVbitrateKBPS());
            PolyvRTMPView portrait = newView();
            prepare(portrait, size[0], 1);
            // landscape is wider than tall, portrait taller than wide, in the view and the sender
            PolyvRTMPView[] views = {landscape, portrait};
            for (int i = 0; i < views.length; i++) {
                // Landscape (i = 0) takes width = size[1] and height = size[2]; portrait (i = 1)
                // swaps them, so quality 2 in portrait is 540 wide and 960 tall.
                int width = size[1 + i], height = size[2 - i];
                Object sender = field(views[i], PolyvRTMPView.class, "sender");
                assertEquals(width, views[i].getVWIDTH());
                assertEquals(height, views[i].getVHEIGHT());
                // The private RtmpSender fields must carry the same oriented size the view
                // reports, so the pushed stream matches the view.
                assertEquals(width, field(sender, RtmpSender.class, "width"));
                assertEquals(height, field(sender, RtmpSender.class, "height"));
            }
        }
    }

    @Test
    public void aMissingCameraOrPermissionIsAnError() throws Exception {
        PolyvRTMPView noPermission = newView();
        Events events = new Events(noPermission);
        // The permission is denied after Events is built but before setVideoResolution, so the
        // error is reported through the registered listener.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        noPermission.setVideoResolution(1, 0);
        events.await("error:10002");

        PolyvRTMPView noCamera = newView();
        events = new Events(noCamera);
        // The permission is still denied here, so this case also requires that a missing camera be
        // reported as 10001 ahead of the permission error, and that the view never reaches
        // "prepared".
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        noCamera.setVideoResolution(1, 0);
        events.await("error:10001");
        assertFalse(events.has("prepared"));
    }

    @Test
    public void connectGoesLiveAndReportsTheSessionId() throws Exception {
        login("1001", null);
        PolyvRTMPView view = newView();
        Events events = prepare(view, 2, 0);
        final List<Integer> shown = new ArrayList<>();
        // Records every visibility change, so the test can check that the indicator was shown
        // first and hidden once the push was up.
        View indicator = new View(activity) {
            @Override
            public void setVisibility(int visibility) {
                shown.add(visibility);
                super.setVisibility(visibility);
            }
        };
        view.setPlayerBufferingIndicator(indicator);
        view.connect("1001", 1);
        assertTrue(ingest.awaitArrived("/live/s1001", 10000));
        events.await("living");
        assertTrue(view.isLiving());
        assertEquals(View.VISIBLE, (int) shown.get(0));
        assertEquals(View.GONE, indicator.getVisibility());
        // The session id may arrive after "living", so it is polled for separately; it must be 16
        // characters and equal to getSessionId.
        Await.until("session id", 10000, () -> sessionIdOf(events) != null);
        assertEquals(16, sessionIdOf(events).length());
        assertEquals(sessionIdOf(events), view.getSessionId());
        view.stopPreview();
    }

    @Test
    public void protectedAndNgbChannelsPushToTheirAddresses() throws Exception {
        assertPushesTo("1002", "/live/s1002?key=abc");
        assertPushesTo("1003", "/live/s1003");

        // With the ngb edge reported down, connecting channel 1003 must fail with 10003 and never
        // go live.
        service.ngbEdgeUp = false;
        PolyvRTMPView edgeDown = newView();
        Events events = prepare(edgeDown, 1, 0);
        edgeDown.connect("1003", 1);
        events.await("error:10003");
        assertFalse(edgeDown.isLiving());
    }

    @Test
    public void sessionIdsFromTheNotifyServiceByLineMode() throws Exception {
        login("1001", null);
        // Channel 9999 is not served, yet the view still goes live and reports sessionReady, so
        // the session lookup failing does not stop the push.
        PolyvRTMPView refused = newView();
        Events events = prepare(refused, 1, 0);
        refused.connect("9999", 1);
        events.await("living");
        events.await("sessionReady");
        refused.stopPreview();

        PolyvRTMPView lineTwo = newView();
        events = prepare(lineTwo, 1, 0);
        // Line mode 2 must produce a 16-character session id through the callback that matches
        // getSessionId.
        lineTwo.connect("1001", 2);
        events.await("living");
        assertEquals(lineTwo.getSessionId(), sessionIdOf(events));
        assertEquals(16, lineTwo.getSessionId().length());
        lineTwo.stopPreview();

        PolyvRTMPView missing = newView();
        events = prepare(missing, 1, 0);
        // An empty password and port, and an empty channel, must each be rejected with 10017
        // without connecting.
        missing.connectWithAuthPort("1001", "", "", 2);
        missing.connect("", 1);
        // Waits a moment so that any extra error would also be logged before counting exactly two.
        Await.idleFor(100);
        synchronized (events) {
            assertEquals(2, events.log.stream().filter("error:10017"::equals).count());
        }
        // On line mode 2 an unserved channel must still give sessionReady, and this view, whose
        // earlier connects were rejected, must never go live.
        missing.connect("9999", 2);
        events.await("sessionReady");
        assertFalse(events.has("living"));
    }

    @Test
    public void withoutASessionConnectLogsInAgain() throws Exception {
        login("1001", activity);
        // The session is a static field, hence the null target; clearing it forces connect to log
        // in again from what the activity login kept.
        Field session = LoginManager.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(null, null);
        PolyvRTMPView view = newView();
        Events events = prepare(view, 1, 0);
        view.connect("1001", 1);
        events.await("living");
        assertTrue(ingest.arrived().contains("/live/s1001"));
        view.stopPreview();

        session.set(null, null);
        // With both the session and the kept account gone, connect must fail with 10016 instead of
        // going live.
        activity.getSharedPreferences("login_account_id", Context.MODE_PRIVATE).edit().clear().commit();
        PolyvRTMPView nothingKept = newView();
        events = prepare(nothingKept, 1, 0);
        nothingKept.connect("1001", 1);
        events.await("error:10016");
    }

    @Test
    public void aLostIngestIsReported() throws Exception {
        PolyvRTMPView view = newView();
        Events events = goLive(view, 1);
        assertTrue(ingest.arrived().contains("/live/s1001"));
        // Dropping the established connection while live must be reported as publishFail.
        ingest.dropAll();
        events.await("publishFail");
        view.stopPreview();

        // With the ingest closed, the push cannot connect at all, which must be reported as
        // "disconnected" and leave the view not living; tearDown closes the ingest again.
        ingest.close();
        PolyvRTMPView unreachable = newView();
        events = prepare(unreachable, 1, 0);
        unreachable.connect("1001", 1);
        events.await("disconnected");
        assertFalse(unreachable.isLiving());
    }

    @Test
    public void bitrateMovesWithinItsBoundsWhileLiving() throws Exception {
        PolyvRTMPView view = newView();
        Events events = goLive(view, 2);
        // The listener the view gave its sender is called directly on the test thread, so bitrate
        // changes are checked without waiting for the sender.
        RtmpSender.SenderListener sender = (RtmpSender.SenderListener) field(view, PolyvRTMPView.class, "senderListener");
        // Quality 2 starts at 1000 with bounds 800 and 1200 and moves in steps of 100: 1000, 1100,
        // 1200, then four calls that stay at 1200.
        for (int i = 0; i < 6; i++) {
            sender.onBitrateUp();
        }
        assertEquals(1200, field(view, PolyvRTMPView.class, "currentBitrate"));
        sender.onBitrateDown();
        assertEquals(1100, field(view, PolyvRTMPView.class, "currentBitrate"));
        // From 1100 the six calls go 1000, 900, 800 and then hold at the 800 floor.
        for (int i = 0; i < 6; i++) {
            sender.onBitrateDown();
        }
        assertEquals(800, field(view, PolyvRTMPView.class, "currentBitrate"));
        view.stopPreview();
    }

    @Test
    public void stopPreviewEndsThePushAndClearsListeners() throws Exception {
        PolyvRTMPView view = newView();
        Events events = goLive(view, 1);
        view.stopPreview();
        assertTrue(ingest.awaitEnded("/live/s1001", 10000));
        assertFalse(view.isLiving());
        // The listener fields are read directly because this test shares the view's package;
        // stopPreview must null them so no callback arrives after it.
        assertNull(view.onPreparedListener);
        assertNull(view.onCallbackSessionIdListener);
    }

    @Test
    public void stopLivingEndsThePushAndStartPublishStartsIt() throws Exception {
        PolyvRTMPView view = newView();
        goLive(view, 1);
        view.stopLiving();
        assertTrue(ingest.awaitEnded("/live/s1001", 10000));
        assertFalse(view.isLiving());
        // isLiving is asserted right after startPublish without a wait, so it must turn true
        // synchronously.
        view.startPublish();
        assertTrue(view.isLiving());
        view.stopPreview();
    }

    @Test
    public void resumeReopensTheCameraWithItsEffectAndTheFrontCameraCanBeChosen() throws Exception {
        PolyvRTMPView view = newView();
        // Must be set before prepare so the first camera open uses the front camera.
        view.setDefaultCamera(false);
        prepare(view, 1, 0);
        // The view's first child is the camera view, whose facing and effect fields are declared
        // by its superclass.
        Object camera = view.getChildAt(0);
        Class<?> cameraClass = camera.getClass().getSuperclass();
        assertEquals(CameraFacing.FRONT, field(camera, cameraClass, "facing"));
        view.pause();
        assertFalse(view.isCameraOpen());
        view.resume();
        // The camera reopens asynchronously after resume, so the test polls instead of asserting
        // at once.
        Await.until("camera open again", 10000, view::isCameraOpen);
        assertTrue(field(camera, cameraClass, "effect") instanceof FilterEffect);
        view.setEffect(new BeautyEffect(activity));
        // After setEffect, resume must apply the new effect; it is checked without a wait, so the
        // effect is set synchronously.
        view.resume();
        assertTrue(field(camera, cameraClass, "effect") instanceof BeautyEffect);
    }

    @Test
    public void cameraAndStreamerErrorsReachOnError() throws Exception {
        PolyvRTMPView cameraRefused = newView();
        Events events = new Events(cameraRefused);
        cameraRefused.setVideoResolution(1, 0);
        // The permission is denied only after setVideoResolution, so the expected error requires
        // the permission check to run when the camera opens rather than when the resolution is
        // set.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        events.await("error:" + RtmpError.errorCodeFromCamera(app.rtmp.push.sdk.media.camera.CameraOpenListener.CAMERA_DISABLED));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        login("1001", null);
        PolyvRTMPView cameraClosed = newView();
        events = prepare(cameraClosed, 1, 0);
        // Closing the camera after preparing makes the later connect fail with the code mapped
        // from CAMERA_NOT_OPEN, and the view must not go live.
        cameraClosed.closeCamera();
        cameraClosed.connect("1001", 1);
        events.await("error:" + RtmpError.errorCodeFromLiving(
                app.rtmp.push.sdk.media.ui.LivingCallbacks.LivingStartListener.CAMERA_NOT_OPEN));
        assertFalse(cameraClosed.isLiving());
    }
}
