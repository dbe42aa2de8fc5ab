/*
 * Runs one scripted live session. The view's prepared event starts the login, and the first
 * channel returned is connected. The live-start event then sends one danmaku and opens the stop
 * dialog, whose confirm button stops the preview. The layout stacks the RTMP view under an empty
 * frame that hosts the danmaku fragment. All listeners are set in onCreate, before any of these
 * events fire, and every step and error is logged through print.
 */
package com.easefun.polyvrtmp.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.easefun.polyvrtmp.ui.DanmakuFragment;
import com.easefun.polyvrtmp.ui.StopLiveDialog;
import com.easefun.polyvsdk.rtmp.core.video.PolyvRTMPView;
import com.easefun.polyvsdk.rtmp.core.video.listener.OnCallbackSessionIdListener;

import app.rtmp.login.LoginCallback;
import app.rtmp.login.LoginError;
import app.rtmp.login.LoginManager;

/**
 * 示例：登录频道，预览相机，以线路1开播，发一条弹幕，确认后结束直播
 */
public class LiveExampleActivity extends Activity {
    /**
     * LiveExampleRun registers a channel with this number and password, so the login here finds
     * it; changing only one side makes the login fail.
     */
    public static final String CHANNEL = "1001";
    public static final String PASSWORD = "123456";

    private PolyvRTMPView rtmpView;
    private DanmakuFragment danmakuFragment;

    /**
     * Package-private and static so that LiveExampleRun writes its own lines with the same prefix.
     */
    static void print(String event) {
        System.out.println("[example] " + event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        rtmpView = new PolyvRTMPView(this);
        root.addView(rtmpView);
        FrameLayout danmakuHolder = new FrameLayout(this);
        // The holder needs an id because the fragment transaction below names its container by id.
        danmakuHolder.setId(View.generateViewId());
        root.addView(danmakuHolder);
        setContentView(root);
        danmakuFragment = new DanmakuFragment();
        getFragmentManager().beginTransaction().add(danmakuHolder.getId(), danmakuFragment).commit();

        rtmpView.setOnOpenCameraSuccessListener(() -> print("camera opened"));
        rtmpView.setOnPreparedListener(() -> {
            print("prepared");
            // Login starts only after the view reports prepared, so the connect in loginCallback
            // always comes after that event.
            LoginManager.login(CHANNEL, PASSWORD, loginCallback, this);
        });
        rtmpView.setOnLivingStartSuccessListener(() -> {
            print("live started");
            danmakuFragment.sendDanmaku("Hello");
            print("danmaku sent: Hello");
            new StopLiveDialog().showWithListener(getFragmentManager(), "stop", stopListener);
        });
        rtmpView.setOnCallbackSessionIdListener(new OnCallbackSessionIdListener() {
            public void onCallbackSessionId(String sessionId) { print("session id: " + sessionId); }
            public void onCallbackSessionReady() { print("error: no session id from the notify service"); }
        });
        rtmpView.setOnErrorListener(error -> print("error: code " + error.getCode()));
        rtmpView.setOnDisconnectionListener(() -> print("error: could not reach the ingest"));
        rtmpView.setOnPublishFailListener(() -> print("error: the ingest dropped the stream"));
        rtmpView.setVideoResolution(1, 0);
    }

    /**
     * Field initializers run when the Activity is constructed, so this callback exists before
     * onCreate can trigger the login.
     */
    private final LoginCallback loginCallback = new LoginCallback() {
        public void onChannels(String[] channels) {
            print("logged in, channels " + String.join(",", channels));
            // Connects to the first channel only, so the login must return at least one.
            rtmpView.connect(channels[0], 1);
        }

        public void onFailure(LoginError error) {
            print("error: login failed, code " + error.getCode() + " " + error.getMessage());
        }
    };

    private final StopLiveDialog.StopLiveListener stopListener = new StopLiveDialog.StopLiveListener() {
        // Confirm stops the preview; onCancel below only logs, which leaves the session live.
        public void onConfirm() {
            rtmpView.stopPreview();
            print("stopped");
        }

        public void onCancel() {
            print("still live");
        }
    };
}
