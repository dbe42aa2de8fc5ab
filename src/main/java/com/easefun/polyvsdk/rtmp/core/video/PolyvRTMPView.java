/*
 * A camera preview view that also publishes the camera and microphone as an RTMP live stream.
 * setVideoResolution must run first: it configures camera, audio, packer, denoiser and the
 * callbacks. The first camera-open callback then builds the video configuration and the
 * RtmpSender. connect or publish resolves a login session and runs a StreamStartTask on a
 * single-thread executor; that task picks a push URL and starts the sender. The sender's
 * onConnected calls start(), and the living-start callback may schedule a PushUrlRefreshTask.
 * session, streamProfile, videoConfig and sender are shared between the UI thread, executor tasks
 * and these callbacks.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.rtmp.login.LoginCallback;
import app.rtmp.login.LoginError;
import app.rtmp.login.LoginManager;
import app.rtmp.config.LiveStreamConfig;
import app.cache.net.HttpClient;
import app.cache.net.HttpClient.RequestBuilder;
import app.cache.net.Md5Utils;
import app.rtmp.util.ErrorUtil;
import app.rtmp.push.sdk.media.audio.AudioDenoiseListener;
import app.rtmp.push.sdk.media.camera.CameraData;
import app.rtmp.push.sdk.media.camera.CameraManager;
import app.rtmp.push.sdk.media.camera.CameraOpenListener;
import app.rtmp.push.sdk.media.configuration.AudioConfiguration;
import app.rtmp.push.sdk.media.configuration.AudioConfiguration.AudioConfigurationBuilder;
import app.rtmp.push.sdk.media.configuration.CameraConfiguration;
import app.rtmp.push.sdk.media.configuration.CameraConfiguration.CameraConfigurationBuilder;
import app.rtmp.push.sdk.media.configuration.CameraConfiguration.CameraFacing;
import app.rtmp.push.sdk.media.configuration.CameraConfiguration.CameraOrientation;
import app.rtmp.push.sdk.media.configuration.VideoConfiguration;
import app.rtmp.push.sdk.media.configuration.VideoConfiguration.VideoConfigurationBuilder;
import app.rtmp.push.sdk.media.ui.LivingCallbacks.LivingStartListener;
import app.rtmp.push.sdk.media.log.DebugLog;
import app.rtmp.push.sdk.media.video.TakePictureListener;
import app.rtmp.push.sdk.media.video.effect.BeautyEffect;
import app.rtmp.push.sdk.media.video.effect.Effect;
import app.rtmp.push.sdk.media.video.effect.FilterEffect;
import app.rtmp.push.sdk.media.stream.packer.Packer;
import app.rtmp.push.sdk.media.stream.packer.Packer.DefaultPacker;
import app.rtmp.push.sdk.media.stream.sender.Sender;
import app.rtmp.push.sdk.media.stream.sender.rtmp.RtmpSender;

import com.easefun.polyvrtmp.RtmpClient;
import com.easefun.polyvrtmp.audioaec.AudioAEC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 直播视图
 */
public class PolyvRTMPView extends ListenerCameraView implements LivePublisher {

    private static final String TAG = PolyvRTMPView.class.getSimpleName();

    /**
     * Set in initialize and read by setVideoResolution and auto-login; stopPreview sets it to
     * null, so those calls need it first.
     */
    private Context context = null;
    /**
     * A single worker thread, so a StreamStartTask and a PushUrlRefreshTask never run at the same
     * time; queued tasks run in submission order.
     */
    private ExecutorService executor = null;
    /**
     * Handles of the submitted push and refresh tasks, kept so stop, startPushing and the
     * living-start callback can cancel an earlier run before starting another.
     */
    private Future pushTask = null;
    private Future refreshTask = null;
    /**
     * Quality preset chosen in setVideoResolution; the camera callback, the bitrate fallbacks and
     * getVFPS/getVbitrateKBPS read it and return 0 when it is null.
     */
    private VideoProfile streamProfile = null;
    /**
     * Optional view shown while connecting and hidden on start or failure; it is only touched
     * through setPlayerBufferingViewVisibility.
     */
    private View playerBufferingView = null;
    private AudioAEC audioDenoiser = null;
    /**
     * Read only inside setVideoResolution, so setDefaultCamera must be called before it to have
     * any effect.
     */
    private CameraFacing cameraFacing = CameraFacing.BACK;
    private FilterEffect defaultEffect;
    private BeautyEffect alternateEffect;
    /**
     * Records whether the last effect set through setEffect was a BeautyEffect, so resume can
     * restore the same kind of effect after pause released the camera.
     */
    private boolean alternateEffectActive;
    /**
     * Only ever set to true, so the video configuration and sender are built on the first camera
     * open only; later opens, such as after resume, keep the existing sender.
     */
    private boolean cameraStarted;
    /**
     * Channel, credentials and stream name of the current push, plus the session id once one is
     * known; connectWithAuthPort clears it and StreamStartTask recreates it on the executor
     * thread.
     */
    private SessionInfo session = null;
    /**
     * Built in the camera-open callback; until then the bitrate helpers fall back to streamProfile
     * and the width, height and GOP getters return 0.
     */
    private VideoConfiguration videoConfig;
    private GestureDetector gestureDetector;
    private RtmpSender sender;
    private boolean isLiving;
    /**
     * Bitrate the encoder was last set to, seeded on connect and moved in steps by the sender's
     * bitrate callbacks.
     */
    private int currentBitrate;
    /**
     * Bound to the looper of the thread that constructed the view, so posted visibility changes
     * run there even when requested from executor threads.
     */
    private Handler handler = new Handler();

    public PolyvRTMPView(Context context) {
        this(context, null);
    }

    public PolyvRTMPView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a DefaultCameraView child, initialises it, adds it to this layout and then hands it
     * to initialize as the camera delegate; the child must be added before the delegate is used.
     */
    public PolyvRTMPView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        DefaultCameraView defaultCameraView = new DefaultCameraView(context, attrs ,defStyle);
        defaultCameraView.init();
        this.addView(defaultCameraView);

        initialize(context ,defaultCameraView);
    }

    /**
     * Exact, case-sensitive comparison with Build.MANUFACTURER; when true, setVideoResolution and
     * the camera-open callback use fixed video sizes instead of the profile size.
     */
    private boolean isHuawei(){
        return "HUAWEI".equals(Build.MANUFACTURER);
    }

    /**
     * Also public, so a caller can supply its own CameraControl; it creates the executor, the
     * audio denoiser and both effects that resume switches between.
     */
    public void initialize(Context context, CameraControl cameraControl) {
        this.context = context;
        setDelegate(cameraControl);
        executor = Executors.newSingleThreadExecutor();
        audioDenoiser = new AudioAEC();
        defaultEffect = new FilterEffect(this.context);
        alternateEffect = new BeautyEffect(this.context);
    }

    @Override
    public void setClient(RtmpClient rtmpClient) {
    }

    @Override
    @Deprecated
    public void init() {
    }

    @Override
    public void start() {
        super.start();
    }

    /**
     * Stops the base pipeline and then cancels both tasks; the cancellation helpers can block the
     * caller until a running task finishes.
     */
    @Override
    public void stop() {
        super.stop();
        cancelPushTask();
        cancelRefreshTask();
    }

    /**
     * Pausing releases the camera entirely, so resume must restart capture and reapply the effect
     * because the base view keeps no effect across release.
     */
    @Override
    public void pause() {
        release();
    }

    @Override
    public void resume() {
        startCapture();
        if (alternateEffectActive) {
            super.setEffect(alternateEffect);
        } else {
            super.setEffect(defaultEffect);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    /**
     * Derived from the base class camera data state, not from the private isLiving field that the
     * sender callbacks and StreamStartTask update.
     */
    @Override
    public boolean isLiving() {
        return super.getCameraData().state == 2;
    }

    @Override
    public void startPublish() {
        start();
    }

    /**
     * Stops the stream and cancels tasks before the executor is shut down, so no new push can be
     * queued while fields are being cleared. shutdown still lets already queued tasks run, which
     * is why those tasks null-check session and the buffering helper re-checks its view.
     */
    @Override
    public void stopPreview() {
        stop();
        pausePreview();
        clearListeners();
        context = null;
        pushTask = null;
        refreshTask = null;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        session = null;
        streamProfile = null;
        playerBufferingView = null;

        videoConfig = null;
        gestureDetector = null;
        sender = null;

        audioDenoiser.ExitAudioDeNose();
    }

    /**
     * Keeps alternateEffectActive in step with the applied effect so resume reapplies the beauty
     * effect only when it was the last one chosen.
     */
    @Override
    public void setEffect(Effect effect) {
        super.setEffect(effect);
        if (effect instanceof BeautyEffect) {
            alternateEffectActive = true;
        } else {
            alternateEffectActive = false;
        }
    }

    @Override
    @Deprecated
    public void stopLiving() {
        stop();
    }

    @Deprecated
    @Override
    public void startWithSession(String session) {
        stopLiving();
    }

    /**
     * An empty channel is reported as an error at once. Otherwise the cached login session
     * supplies number and token, or empty strings when there is none; connectWithAuthPort then
     * logs in again in that case.
     */
    @Override
    public void connect(@NonNull String channel, int linemode) {
        if (TextUtils.isEmpty(channel)) {
            notifyError(new RtmpError(10017));
        } else {
            LiveStreamConfig info = LoginManager.getSession();
            String userNumber = "";
            String userToken = "";
            if (info != null) {
                userNumber = info.getUserNumber();
                userToken = info.getUserToken();
            }
            connectWithAuthPort(channel, userNumber, userToken, linemode);
        }
    }

    /**
     * Always uses line mode 1, which skips the credential check and the push URL request that mode
     * 2 performs.
     */
    @Override
    public void publish(@NonNull String channel) {
        connect(channel, 1);
    }

    @Override
    @Deprecated
    public void connectWithAuth(@NonNull String channel, @NonNull String userNumber, @NonNull String userToken) {
        connectWithAuthPort(channel, userNumber, userToken, 1);
    }

    @Override
    @Deprecated
    public void connectWithAuthPort(@NonNull String channel, @NonNull String userNumber, @NonNull String userToken, int linemode) {
        // Empty channel, number or token is rejected only in line mode 2, because only that mode
        // sends them to the push URL request.
        if ((linemode == 2) && (TextUtils.isEmpty(channel) || TextUtils.isEmpty(userNumber) || TextUtils.isEmpty(userToken))) {
            notifyError(new RtmpError(10017));
            return;
        }
        session = null;
        setPlayerBufferingViewVisibility(View.VISIBLE);

        // With no login session, auto-login runs first and startPushing then takes the number and
        // token from the new session instead of the arguments; with a session, the passed
        // credentials are used.
        if (LoginManager.getSession() == null) {
            LoginCallback loginCallback = new LoginCallback() {
                @Override
                public void onChannels(String[] channels) {
                    startPushing(channel, LoginManager.getSession().getUserNumber(), LoginManager.getSession().getUserToken(), linemode);
                }

                @Override
                public void onFailure(LoginError error) {
                    Log.e(TAG, String.format("重新登陆失败，失败类型:%d，错误信息:%s", error.getCode(), error.getMessage()));
                    setPlayerBufferingViewVisibility(GONE);
                    notifyError(new RtmpError(10016));
                }
            };

            LoginManager.autoLogin(loginCallback, context);
        } else {
            startPushing(channel, userNumber, userToken, linemode);
        }
    }

    /**
     * Checks the login session again because it may have been cleared since connect. An earlier
     * push task is cancelled (possibly blocking) before the new one is queued with a snapshot of
     * the login info.
     */
    private void startPushing(@NonNull String channel, @NonNull String userNumber, @NonNull String userToken, int linemode) {
        LiveStreamConfig loginInfo = LoginManager.getSession();
        if (loginInfo == null) {
            setPlayerBufferingViewVisibility(GONE);
            notifyError(new RtmpError(10015));
            return;
        }
        cancelPushTask();
        pushTask = executor.submit(new StreamStartTask(channel, userNumber, userToken, linemode, loginInfo));
    }

    @Override
    public void setDefaultCamera(boolean isBack) {
        cameraFacing = isBack ? CameraFacing.BACK : CameraFacing.FRONT;
    }

    @Override
    @Deprecated
    public void setAspectRatio(int ratio) {
        setRenderScreenSize(ratio);
    }

    @Override
    public void setRenderScreenSize(int ratio) {
        super.setAspectRatio(ratio);
    }

    @Override
    public void pausePreview() {
        super.pausePreview();
    }

    @Override
    public void setPlayerBufferingIndicator(@NonNull View bufferingView) {
        playerBufferingView = bufferingView;
    }

    /**
     * Fails fast when the device has no camera feature or ErrorUtil reports the camera not ready;
     * nothing is configured in that case. On success it wires every base-class setting and
     * callback before preview starts.
     */
    @Override
    public void setVideoResolution(int resolution, int orientation) {
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            notifyError(new RtmpError(10001));
        } else if (!ErrorUtil.isCameraReady(context)) {
            notifyError(new RtmpError(10002));
        } else {
            streamProfile = VideoProfile.forQuality(resolution);
            // Denoiser frame length: one hundredth of the sample rate times two bytes per sample,
            // e.g. 44100 Hz gives 441 samples and 882 bytes.
            int bufferSize = (streamProfile.getSampleRate() / 100) * 2;
            audioDenoiser.InitAudioDeNose(bufferSize, streamProfile.getSampleRate(), 1);
            DebugLog.setEnabled(true);

            super.init();

            CameraConfigurationBuilder builder = new CameraConfigurationBuilder();
            // Orientation 0 selects landscape and 1 portrait; any other value leaves the builder's
            // default orientation.
            switch (orientation) {
                case 0:
                    builder.setOrientation(CameraOrientation.LANDSCAPE);
                    break;
                case 1:
                    builder.setOrientation(CameraOrientation.PORTRAIT);
                    break;
            }

            // The capture size comes from the profile except on devices matched by the
            // manufacturer check, where the camera picks its own size.
            if (!isHuawei()) {
                builder.setSize(streamProfile.getSize().getWidth(), streamProfile.getSize().getHeight());
            }

            builder.setFacing(cameraFacing);
            builder.setFps(streamProfile.getFps());
            super.setCameraConfiguration(builder.build());

            AudioConfigurationBuilder audioBuilder = new AudioConfigurationBuilder();
            audioBuilder.setBitrate(streamProfile.getAudioBitrate(), streamProfile.getBufferSize());
            audioBuilder.setSampleRate(streamProfile.getSampleRate());
            super.setAudioConfiguration(audioBuilder.build());

            // Runs on every camera open but does the setup only once, guarded by cameraStarted;
            // the sender is created here, so publishing cannot start before the camera has opened.
            super.setCameraOpenListener(new CameraOpenListener() {
                @Override
                public void onOpen() {
                    if (!cameraStarted) {
                        cameraStarted = true;
                        if(CameraManager.getInstance().getCameraData() != null){
                            int width = CameraManager.getInstance().getCameraData().width;
                            int height = CameraManager.getInstance().getCameraData().height;
                            // In portrait the camera reports sizes in sensor order, so width and
                            // height are swapped, e.g. 1280x720 becomes width 720, height 1280.
                            if (CameraManager.getInstance().isPortrait()){
                                width = CameraManager.getInstance().getCameraData().height;
                                height = CameraManager.getInstance().getCameraData().width;
                            }

                            // The encoded size follows the profile, swapped the same way in
                            // portrait, so a 640x360 profile encodes 360x640 when portrait.
                            int overlayWidth = streamProfile.getSize().getWidth();
                            int overlayHeight = streamProfile.getSize().getHeight();
                            if (CameraManager.getInstance().isPortrait()){
                                overlayWidth = streamProfile.getSize().getHeight();
                                overlayHeight = streamProfile.getSize().getWidth();
                            }

                            VideoConfigurationBuilder videoBuilder = new VideoConfigurationBuilder();
                            if (!isHuawei()) {
                                videoBuilder.setSize(overlayWidth, overlayHeight);
                            }else{
                                // On devices matched by the manufacturer check, landscape uses
                                // 1120x630 for resolution 3 and the profile size otherwise;
                                // portrait always uses 360x640. Other orientations set no size.
                                switch (orientation) {
                                    case 0:
                                        if(resolution == 3){
                                            videoBuilder.setSize(1120, 630);
                                        }else{
                                            videoBuilder.setSize(streamProfile.getSize().getWidth(), streamProfile.getSize().getHeight());
                                        }
                                        break;
                                    case 1:
                                        videoBuilder.setSize(360, 640);
                                        break;
                                }
                            }
                            // The initial bitrate plus the bounds that onBitrateUp and
                            // onBitrateDown stay within.
                            videoBuilder.setBitrate(streamProfile.getVideoBitrate(), streamProfile.getMaxVideoBitrate(), streamProfile.getMinVideoBitrate());
                            videoBuilder.setFps(streamProfile.getFps());
                            videoConfig = videoBuilder.build();
                            PolyvRTMPView.super.setVideoConfiguration(videoConfig);

                            sender = new RtmpSender();
                            sender.configureAudio(streamProfile.getBufferSize(), streamProfile.getSampleRate(), 16, false);
                            // Sender video dimensions repeat the same choice as the video
                            // configuration above so the stream metadata matches the encoded
                            // frames.
                            if(!isHuawei()){
                                sender.configureVideo(overlayWidth, overlayHeight,
                                        streamProfile.getVideoBitrate(), streamProfile.getFps());
                            }else{
                                switch (orientation) {
                                    case 0:
                                        if(resolution == 3) {
                                            sender.configureVideo(1120, 630,
                                                    streamProfile.getVideoBitrate(), streamProfile.getFps());
                                        }else{
                                            sender.configureVideo(streamProfile.getSize().getWidth(), streamProfile.getSize().getHeight(),
                                                    streamProfile.getVideoBitrate(), streamProfile.getFps());
                                        }
                                        break;
                                    case 1:
                                        sender.configureVideo(360, 640,
                                                streamProfile.getVideoBitrate(), streamProfile.getFps());
                                        break;
                                }
                            }

                            sender.setSenderListener(senderListener);
                            PolyvRTMPView.super.setSender(sender);
                        }
                        // Both notifications fire even when camera data is null, in which case no
                        // sender was created and a later push would have none.
                        notifyOpenCameraSuccess();
                        notifyPrepared();
                    }
                }

                @Override
                public void onCameraChange() {
                    notifyCameraChange();
                }

                @Override
                public void onError(int error) {
                    notifyError(new RtmpError(RtmpError.errorCodeFromCamera(error)));
                }
            });

            gestureDetector = new GestureDetector(context, new SwipeGestureListener());
            // Returning false leaves the touch event unconsumed, so the view still gets it after
            // the gesture detector has seen it.
            super.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
            });

            DefaultPacker packer = new DefaultPacker();
            // Same sample rate as the audio configuration, with 16 bits per sample, matching the
            // sender's audio settings.
            packer.configure(streamProfile.getSampleRate(), 16, false);
            super.setPacker(packer);
            // When the stream goes live the buffering view is hidden. If no session id is known
            // yet (line mode 1 or an empty push URL), a refresh task is queued to fetch one;
            // otherwise the known id is reported at once.
            super.setLivingStartListener(new LivingStartListener() {
                @Override
                public void onStart() {
                    setPlayerBufferingViewVisibility(View.GONE);
                    notifyLivingStart();

                    if (session == null || TextUtils.isEmpty(session.getSessionId())) {
                        cancelRefreshTask();
                        // executor is null after stopPreview, so no refresh is queued then.
                        if (executor != null) {
                            refreshTask = executor.submit(new PushUrlRefreshTask());
                        }
                    } else {
                        notifySessionId(session.getSessionId());
                    }
                }

                @Override
                public void onError(int error) {
                    // The stream is stopped before the error is reported, so listeners see a
                    // stopped pipeline when they react.
                    stop();
                    notifyError(new RtmpError(RtmpError.errorCodeFromLiving(error)));
                }
            });

            super.setOnAudioDenoiseListener(new AudioDenoiseListener() {

                @Override
                public byte[] audioDenoise(byte[] audioData) {
                    byte[] temp = new byte[audioData.length];
                    System.arraycopy(audioData, 0, temp, 0, temp.length);
                    audioDenoiser.AudioDeNose44KL(temp);
                    return temp;
                }
            });

            super.setTakePictureListener(new TakePictureListener() {
                @Override
                public void onTakePicture(Bitmap bitmap) {
                    notifyTakePicture(bitmap);
                }
            });
        }
    }

    /**
     * Attached to the sender in the camera-open callback; it turns connection results into
     * notifications and adjusts the encoder bitrate.
     */
    private RtmpSender.SenderListener senderListener = new RtmpSender.SenderListener() {
        @Override
        public void onConnected() {
            // The capture pipeline starts only after the RTMP connection is up, and currentBitrate
            // is reset to the configured bitrate.
            start();
            currentBitrate = getVideoBitrate();
        }

        @Override
        public void onConnectFailed() {
            setPlayerBufferingViewVisibility(View.GONE);
            Log.e(TAG, "fail to live");
            // Stops capture before notifying, and isLiving is cleared so later reads match.
            stop();
            isLiving = false;
            notifyDisconnection();
        }

        @Override
        public void onClosed() {

        }

        @Override
        public void onPublishFailed() {
            setPlayerBufferingViewVisibility(View.GONE);
            Log.e(TAG, "fail to publish stream");
            isLiving = false;
            notifyPublishFail();
        }

        // Rises in steps of 50 without passing the maximum, e.g. 800 with max 1000 becomes 850; at
        // 960 the step is skipped. currentBitrate changes only when the encoder accepts the new
        // value.
        @Override
        public void onBitrateUp() {
            if(currentBitrate + 50 <= getMaxVideoBitrate()){
                DebugLog.log(TAG, "BPS_CHANGE good up 50");
                int newBitrate = currentBitrate + 50;
                if(PolyvRTMPView.super.setVideoBitrate(newBitrate)){
                    currentBitrate = newBitrate;
                }
            }else{
                DebugLog.log(TAG, "BPS_CHANGE good good good");
            }
            DebugLog.log(TAG, "Current Bps: " + currentBitrate);
        }

        // Falls in steps of 100 without going below the minimum, e.g. 800 with min 400 becomes
        // 700; at 450 it stays put. The drop is twice the rise, so congestion backs off faster
        // than recovery climbs.
        @Override
        public void onBitrateDown() {
            if(currentBitrate - 100 >= getMinVideoBitrate()){
                DebugLog.log(TAG, "BPS_CHANGE bad down 100");
                int newBitrate = currentBitrate - 100;
                if(PolyvRTMPView.super.setVideoBitrate(newBitrate)){
                    currentBitrate = newBitrate;
                }
            }else{
                DebugLog.log(TAG, "BPS_CHANGE bad down 100");
            }
            DebugLog.log(TAG, "Current Bps: " + currentBitrate);
        }

        // Prefers the built video configuration, falls back to the profile and returns 0 when
        // neither exists; the max and min helpers follow the same order.
        private int getVideoBitrate(){
            int bitrate = 0;
            if(videoConfig != null){
                bitrate = videoConfig.videoBitrate;
            }else if(streamProfile != null){
                bitrate = streamProfile.getVideoBitrate();
            }
            return bitrate;
        }

        private int getMaxVideoBitrate(){
            int bitrate = 0;
            if(videoConfig != null){
                bitrate = videoConfig.maxVideoBitrate;
            }else if(streamProfile != null){
                bitrate = streamProfile.getMaxVideoBitrate();
            }
            return bitrate;
        }

        private int getMinVideoBitrate(){
            int bitrate = 0;
            if(videoConfig != null){
                bitrate = videoConfig.minVideoBitrate;
            }else if(streamProfile != null){
                bitrate = streamProfile.getMinVideoBitrate();
            }
            return bitrate;
        }
    };

    /**
     * Because setVideoResolution wires everything through super, these overrides turn outside
     * calls into no-ops while the internal wiring still reaches the base class.
     */
    @Deprecated
    @Override
    public void setSender(Sender sender) {

    }

    @Override
    @Deprecated
    public void setAudioConfiguration(AudioConfiguration audioConfiguration) {
    }

    @Override
    @Deprecated
    public void setPacker(Packer packer) {
    }

    @Override
    @Deprecated
    public void setLivingStartListener(LivingStartListener livingStartListener) {

    }

    @Override
    @Deprecated
    public void setOnAudioDenoiseListener(AudioDenoiseListener onAudioDenoiseListener) {
    }

    @Override
    @Deprecated
    public void setTakePictureListener(TakePictureListener takePictureListener) {
    }

    @Override
    @Deprecated
    public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
    }

    @Override
    @Deprecated
    public void setCameraOpenListener(CameraOpenListener cameraOpenListener) {
    }

    /**
     * Outside callers always get null; the class itself reads the real data through
     * super.getCameraData().
     */
    @Override
    @Deprecated
    public CameraData getCameraData() {
        return null;
    }

    @Deprecated
    @Override
    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
    }

    /**
     * Setters with an empty body; the values come only from the profile chosen in
     * setVideoResolution and the built video configuration.
     */
    @Override
    public void setVbitrate_kbps(int x) {
    }

    @Override
    public int getVbitrate_kbps() {
        return getVbitrateKBPS();
    }

    @Override
    public void setVFPS(int x) {
    }

    @Override
    public void setVWIDTH(int x) {
    }

    @Override
    public void setVGOP(int x) {
    }

    /**
     * Reports the profile's values, or 0 before setVideoResolution has chosen a profile.
     */
    @Override
    public int getVFPS(){
        if(streamProfile != null){
            return streamProfile.getFps();
        }
        return 0;
    }

    @Override
    public int getVbitrateKBPS(){
        if(streamProfile != null){
            return streamProfile.getVideoBitrate();
        }
        return 0;
    }

    /**
     * Reads the built video configuration, so these return 0 until the first camera open.
     */
    @Override
    public int getVWIDTH(){
        if(videoConfig != null){
            return videoConfig.width;
        }
        return 0;
    }

    @Override
    public int getVHEIGHT(){
        if(videoConfig != null){
            return videoConfig.height;
        }
        return 0;
    }

    @Override
    public int getVGOP(){
        if(videoConfig != null){
            return videoConfig.gop;
        }
        return 0;
    }

    /**
     * Returns an empty string when no push has started, or after connectWithAuthPort or
     * stopPreview cleared the session.
     */
    @Override
    public String getSessionId(){
        if(session == null){
            return "";
        }
        return session.getSessionId();
    }

    /**
     * May be called from executor threads and sender callbacks, so the change is posted to the
     * handler's thread. The view is checked again inside the runnable because stopPreview may
     * clear it before the post runs.
     */
    private void setPlayerBufferingViewVisibility(final int visibility) {
        if (playerBufferingView == null || handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playerBufferingView != null) {
                    playerBufferingView.setVisibility(visibility);
                }
            }
        });
    }

    /**
     * cancel(true) interrupts a running task. If cancel fails because the task finished in the
     * meantime, get() returns at once and any exception from it is discarded. The same pattern is
     * used for the refresh task below.
     */
    private void cancelPushTask() {
        if (pushTask != null && !pushTask.isDone()) {
            if (!pushTask.cancel(true)) {
                try {
                    pushTask.get();
                } catch (Exception e) {
                }
            }
        }
    }

    private void cancelRefreshTask() {
        if (refreshTask != null && !refreshTask.isDone()) {
            if (!refreshTask.cancel(true)) {
                try {
                    refreshTask.get();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Runs on the executor thread. It records the session, gets a session id in push mode 2,
     * builds the push URL from the login info and starts the sender. The sender must already exist
     * from the camera-open callback.
     */
    private class StreamStartTask implements Runnable {

        private final String channel;

        private final String userNumber;

        private final String userToken;

        private final int pushMode;

        private final LiveStreamConfig loginInfo;

        private StreamStartTask(@NonNull String channel, @NonNull String userNumber, @NonNull String userToken, int pushMode, @NonNull LiveStreamConfig loginInfo) {
            this.channel = channel;
            this.userNumber = userNumber;
            this.userToken = userToken;
            this.pushMode = pushMode;
            this.loginInfo = loginInfo;
        }

        @Override
        public void run() {
            session = new SessionInfo(channel, userNumber, userToken, loginInfo.getStreamName());
            // Mode 2 needs a server-issued session id before pushing. If none comes back, the
            // buffering view is hidden, listeners are told the session is ready and the sender is
            // not started.
            if (pushMode == 2) {
                String url = requestPushUrl(channel, userNumber, userToken, loginInfo.getStreamName());
                if (TextUtils.isEmpty(url)) {
                    setPlayerBufferingViewVisibility(View.GONE);
                    notifyCallbackSessionReady();
                    return;
                }
                session.setSessionId(url);
            }
            // Base URL is the prefix plus stream name. The NGB flag resolves it through
            // fetchNgbPushUrl, the suffix flag appends the stream suffix, and otherwise it is used
            // as is.
            String streamUrl = loginInfo.getPushUrlPrefix() + loginInfo.getStreamName();
            if (loginInfo.isNgbPush()) {
                startPushWithNgbUrl(streamUrl);
            } else if (loginInfo.isSuffixedUrl()) {
                sender.setPushUrl(String.format("%s%s", streamUrl, loginInfo.getStreamSuffix()));
                sender.start();
                isLiving = true;
            } else {
                sender.setPushUrl(streamUrl);
                sender.start();
                isLiving = true;
            }
        }

        /**
         * Tries up to three lookups and stops at the first non-empty URL; three empty answers end
         * in an error and no sender start.
         */
        private void startPushWithNgbUrl(String streamUrl) {
            String url = "";
            for (int i = 0; i < 3; i++) {
                url = fetchNgbPushUrl(streamUrl);
                if (!TextUtils.isEmpty(url)) {
                    break;
                }
            }
            if (TextUtils.isEmpty(url)) {
                setPlayerBufferingViewVisibility(View.GONE);
                notifyError(new RtmpError(10003));
            } else {
                sender.setPushUrl(url);
                sender.start();
                isLiving = true;
                Log.d(TAG, String.format("NGB url=%s", url));
            }
        }

        /**
         * Sends the stream URL in request headers with 5-second connect and read timeouts and
         * reads the whole body through a 1024-byte buffer. Newlines and tabs are stripped from the
         * body, which is returned as the push URL. A non-200 code or any exception yields an empty
         * string. Streams are closed in reverse order of opening, each in its own try.
         */
        private String fetchNgbPushUrl(String streamUrl) {
            ReadableByteChannel in = null;
            WritableByteChannel out = null;
            ByteArrayOutputStream os = null;
            InputStream is = null;
            try {
                URL url = new URL("http://sdkoptedge.chinanetcenter.com");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("WS_URL", streamUrl);
                conn.setRequestProperty("WS_RETIP_NUM", "1");
                conn.setRequestProperty("WS_URL_TYPE", "3");
                conn.setReadTimeout(5000);
                conn.setConnectTimeout(5000);
                conn.connect();
                final int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    in = Channels.newChannel(is);
                    os = new ByteArrayOutputStream();
                    out = Channels.newChannel(os);

                    ByteBuffer buffer = ByteBuffer.allocate(1024);
                    while (in.read(buffer) != -1) {
                        // flip makes the bytes just read available to write, and clear makes the
                        // whole buffer free again for the next read.
                        buffer.flip();
                        out.write(buffer);
                        buffer.clear();
                    }
                    buffer.clear();
                    return os.toString().replace("\n", "").replace("\t", "");
                } else {
                    Log.e(TAG, "get ngb push url response code = " + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, ErrorUtil.formatForLog(e, -1));
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.e(TAG, ErrorUtil.formatForLog(e, -1));
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        Log.e(TAG, ErrorUtil.formatForLog(e, -1));
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e(TAG, ErrorUtil.formatForLog(e, -1));
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(TAG, ErrorUtil.formatForLog(e, -1));
                    }
                }
            }
            return "";
        }
    }

    @NonNull
    private String requestPushUrl(@NonNull String channel, @NonNull String userNumber, @NonNull String userToken, @NonNull String streamName) {
        if (!(TextUtils.isEmpty(channel) || TextUtils.isEmpty(userNumber) || TextUtils.isEmpty(userToken) || TextUtils.isEmpty(streamName))) {
            ArrayList<String> urlContainerList = new ArrayList<>(2);
            urlContainerList.add("https://api.stream-host.example/live/client/notify_stream2.json");
            for (String url : urlContainerList) {
                for (int i = 0; i < 3; i++) {
                    String pushUrl = requestNotifyUrl(url, channel, userNumber, userToken, streamName);
                    if (!TextUtils.isEmpty(pushUrl)) {
                        return pushUrl;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Queued when the stream goes live without a session id; on success it stores and reports the
     * id, and on failure it tells listeners the session is ready without one.
     */
    private class PushUrlRefreshTask implements Runnable {

        public void run() {
            if (session == null) {
                return;
            }

            String pushUrl = requestPushUrl(session.getChannel(), session.getUserNumber(), session.getUserToken(), session.getStreamName());
            if (TextUtils.isEmpty(pushUrl)) {
                notifyCallbackSessionReady();
            } else {
                // Checked again because stopPreview can clear session while the network requests
                // are running.
                if (session == null) {
                    return;
                }
                session.setSessionId(pushUrl);
                notifySessionId(pushUrl);
            }
        }
    }

    @NonNull
    private String requestNotifyUrl(@NonNull String urlString, @NonNull String channel, @NonNull String userNumber, @NonNull String userToken, String streamName) {
        String second = String.valueOf(System.currentTimeMillis());
        String textBody = "number=" + channel + "&stream=" + streamName + "&sign="
                + Md5Utils.md5HexStrict("live.stream-host.example" + channel + second).toLowerCase()
                + "&timestamp=" + second
                + (videoConfig == null ? "" : "&videowidth=" + videoConfig.width + "&videoheight=" + videoConfig.height);
        String ret = HttpClient.create(RequestBuilder.create(urlString, "POST").setBody(textBody)).execute().data;
        if ("0".equals(ret)) {
            return "";
        } else {
            return ret;
        }
    }

    /**
     * Every error also hides the buffering view, so error paths need not hide it themselves.
     */
    @Override
    protected void notifyError(RtmpError error) {
        super.notifyError(error);
        setPlayerBufferingViewVisibility(View.GONE);
    }

    /**
     * Returns the first 10 lowercase hex characters of the MD5 of the current millisecond time.
     */
    private String getSessionIdFromLocal() {
        String lowercase = Md5Utils.md5HexStrict(String.valueOf(System.currentTimeMillis())).toLowerCase();
        return lowercase.substring(0, 10);
    }

    /**
     * A fling counts as horizontal when the X travel exceeds 100 pixels and the horizontal speed
     * exceeds 200, e.g. from x 500 to 350 at 300 gives the leftward branch. Both branches do
     * nothing, and the superclass result is always returned.
     */
    public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            final int SWIPE_MIN_DISTANCE = 100;
            final int SWIPE_THRESHOLD_VELOCITY = 200;

            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                //向右滑动
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
