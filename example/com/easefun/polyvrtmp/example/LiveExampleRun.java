/*
 * Drives the example Activity end to end against a local live service and ingest. It registers the
 * Activity's channel, grants the camera and builds the Activity. It then waits for the stop dialog
 * and for the stream at the ingest, confirms the dialog and checks whether the stream ended. Both
 * services are shut down in finally, whatever the outcome.
 */
package com.easefun.polyvrtmp.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.standin.Await;
import app.standin.IngestStandIn;
import app.standin.LiveServiceStandIn;
import app.standin.LiveServiceStandIn.Channel;

/**
 * Runs the example Activity under Robolectric, with the stand-in services and ingest of stubs/
 * standing in for the live service, and taps OK when the stop-live dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExampleRun {

    @Test
    public void run() throws Exception {
        IngestStandIn ingest = new IngestStandIn();
        // The same name is joined into the ingest path checked after the stop, e.g.
        // "/live/stream1001".
        String stream = "stream" + LiveExampleActivity.CHANNEL;
        LiveServiceStandIn service = new LiveServiceStandIn(ingest, "secret",
                new Channel(LiveExampleActivity.CHANNEL, LiveExampleActivity.PASSWORD, stream));
        Application application = RuntimeEnvironment.getApplication();
        // The camera feature and permission are set before the Activity is built, so they are in
        // place when its setup runs.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        try {
            Robolectric.buildActivity(LiveExampleActivity.class).setup();
            // The dialog opens only from the live-start callback, so its appearance means the push
            // started; the 20 s limit covers the login, the connect and the start.
            Await.until("the stop-live dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            Await.until("the stream at the ingest", 10000, () -> !ingest.arrived().isEmpty());
            LiveExampleActivity.print("ingest received " + ingest.arrived().get(0));
            Await.idleFor(500);
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Await.idleFor(100);
            // An ingest that does not report the end within 5 s is not a failure; only this log
            // line is skipped.
            if (ingest.awaitEnded("/live/" + stream, 5000)) {
                LiveExampleActivity.print("ingest: stream ended");
            }
        } catch (AssertionError e) {
            // An AssertionError is logged with the example's prefix and then rethrown, so the test
            // still fails.
            LiveExampleActivity.print("error: " + e.getMessage());
            throw e;
        } finally {
            service.stop();
            ingest.close();
        }
    }
}
