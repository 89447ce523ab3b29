/*
 * Runs a camcorder preview and recorder on a SurfaceView. The surface callbacks reset shared
 * state, start audio, encode and render HandlerThreads, and drive them with numbered messages.
 * onFrameAvailable latches each camera frame under renderLock and draws it with native calls to
 * the on-screen EGL surface. While recording, it also draws the frame to the encoder surface with
 * a presentation time. feedAudio pushes PCM through a MediaCodec into the
 * TextureMovieEncoder.encoder muxer under its muxerLock. Touches become preview or overlay
 * coordinates for native rx* calls, and settings move between default SharedPreferences and the
 * native side.
 */
package com.evlenex.vhscommon;

import app.camera.CameraController;
import app.camera.CameraInfo;
import app.camera.EmptyCaptureCallback;
import app.camera.SignalLatch;
import app.camera.TaskRunnable;

import app.browser.AudioPositionListener;
import app.browser.EditOverlay;
import app.browser.EncoderHandler;
import app.browser.LayoutChangeListener;
import app.browser.RecordingHandler;
import app.browser.SviewTask;
import app.browser.SviewGestureListener;
import app.browser.SviewScaleListener;
import app.browser.TextureMovieEncoder;
import app.browser.VideoImporter;
import app.browser.VideoRecorder;
import app.browser.ViewActionRunnable;

import com.evlenex.vhscamcorder.R;

import android.annotation.SuppressLint;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import static android.media.AudioFormat.CHANNEL_IN_MONO;
import static android.media.AudioFormat.ENCODING_PCM_16BIT;

/**
 * Handles all OpenGL, encoding and camera functions.
 */
public class Sview extends SurfaceView implements SurfaceHolder.Callback {

    // primary references, activities, etc
    public final Sview self = this;
    /**
     * Owning activity; buttons are fetched from it by index through getButton, and its tutorial
     * state can suppress preview drawing.
     */
    public final VhsCam activity;
    /**
     * Set by gotoSettingsMenu; while true, surfaceDestroyed leaves the saved show_date preference
     * untouched.
     */
    public boolean settingsMenu = false;

    // surface backing views
    public EditOverlay editOverlay;

    // settings data
    public final extraData extraData = new extraData();

    /**
     * Preference XML resource assigned in surfaceCreated; loadPreferences passes it to
     * setDefaultValues, so it must be set before that call.
     */
    public int prefsXml;

    // global objects
    public int buildNumber;
    /**
     * Non-null means frames come from an imported source. This switches onFrameAvailable to
     * importTimestamp, keeps the pause icon off when recording starts, and makes loadPreferences
     * reset filters 16 and up.
     */
    public Uri sourceUri = null;
    /**
     * Built from activity.outputPath in surfaceCreated; checkStorage measures free space on the
     * volume holding this path.
     */
    public File storageDir = null;

    /**
     * Starts true and is cleared by loadPreferences once the saved first_launch flag is false.
     */
    public boolean firstLaunch;
    public String outputName = null;

    // opengl context objects
    public EGLDisplay eglDisplay = null;

    public EGLContext eglContext;
    /**
     * On-screen window surface; onFrameAvailable returns immediately while this is null.
     */
    public EGLSurface eglSurface = null;
    /**
     * Single-slot array for the chosen EGL configuration.
     */
    public final EGLConfig[] eglConfigs = new EGLConfig[1];
    public static final int NATIVE_FLAG = 0;

    // renderer objects
    public SurfaceHolder holder = null;
    /**
     * Texture the camera or importer writes into; each rendered frame calls updateTexImage on it
     * and reads its timestamp.
     */
    public SurfaceTexture surfaceTexture = null;
    public boolean widescreen = false;
    /**
     * When true, feedAudio skips the native afa pass over each audio sample.
     */
    public boolean cleanAudio = false;
    public boolean slowDevice = false;
    /**
     * Index of the active video filter, kept in 0..17 by the swipe handling in onTouchEvent and
     * saved as a string preference.
     */
    public int videoFilter = 0;

    // camera objects
    public CameraController cameraController = null;
    /**
     * Held for the whole body of onFrameAvailable, so one frame's EGL calls and state reads are
     * never interleaved with another holder's.
     */
    public final Object renderLock = new Object();
    public final SignalLatch latch = new SignalLatch();

    // encoder objects
    public Surface inputSurface = null;
    /**
     * EGL surface wrapping the encoder input; frames are drawn to it only while recording is true
     * and it is non-null.
     */
    public EGLSurface renderSurface = null;
    /**
     * Volatile because the UI thread clears it while the render thread reads it each frame.
     */
    public volatile boolean recording = false;
    public long baseTime;
    /**
     * Nanosecond timestamp of the last frame; -1 until the first frame after surfaceCreated. While
     * recording from the camera it is relative to the first recorded frame.
     */
    public long frameTimeNs;
    /**
     * Long.MIN_VALUE means no recorded frame yet. The first recorded frame stores its raw
     * timestamp here, and later frames are measured against it.
     */
    public long lastTimestamp;
    /**
     * While true, frames still reach the preview but are not drawn to the encoder, and feedAudio
     * drops samples.
     */
    public boolean paused = false;
    /**
     * Subtracted from every encoded frame's presentation time just before it is set.
     */
    public long timeOffset;
    /**
     * Passed to the native r call on each recorded frame, alongside the current System.nanoTime.
     */
    public long recordStartTime;
    public long frameCount;
    public int cameraIndex;
    public int fpsSelection;
    public float zoomLevel;
    /**
     * Width and height passed to the native be call before each frame is drawn to the encoder
     * surface.
     */
    public final int[] recordSize = {960, 720};

    // audio objects
    public MediaCodec audioCodec = null;
    public AudioRecord audioRecord = null;
    static {
        System.loadLibrary("vhscam");
    }
    public boolean audioStarted = false;
    public volatile boolean audioStartPending = false;
    /**
     * Zero until assigned; startAudio builds the AudioRecord at this rate, so it must be set
     * first.
     */
    public int sampleRate = 0;
    public int channelCount = 1;
    public int audioState = 0;

    /**
     * 2048 bytes is 1024 mono 16-bit frames, matching the 1024-frame notification period set in
     * startAudio.
     */
    public final byte[] audioBuffer = new byte[2048];
    /**
     * Scaled by 1000 into frameTimeNs for imported frames, so it is expected in microseconds.
     */
    public long importTimestamp;

    // encoder backing thread objects
    public TextureMovieEncoder movieEncoder = null;
    public VideoImporter importer = null;
    /**
     * Reset in surfaceCreated and set true in surfaceDestroyed before the render thread is asked
     * to shut down.
     */
    public boolean destroyed;

    // sizing objects
    public Size surfaceSize = null;
    /**
     * Preview area size used to map touches when the native setting 3 is off; toPreviewCoords
     * returns raw coordinates while it is null.
     */
    public Size previewSize = null;
    /**
     * View size used instead of previewSize for touch mapping when the native setting 3 is on.
     */
    public Size viewSize = null;

    // input control objects
    public final float[] touchX = {0.0f, 0.0f};
    public final float[] touchY = {0.0f, 0.0f};
    /**
     * When true, a finger lift is treated only as a tap, and setZoom skips the autofocus trigger.
     */
    public boolean tapOnly = false;
    public GestureDetector gestureDetector = null;
    public ScaleGestureDetector scaleDetector = null;
    /**
     * Pixel offset that onTouchEvent divides by the preview size to keep a dragged title offset
     * from the finger.
     */
    public final float[] dragOffset = {0.0f, 0.0f };
    /**
     * While true, moves that are not dragging the title are not forwarded as preview drags.
     */
    public boolean dragLocked = false;

    // threading objects
    public volatile Handler mainHandler = null;
    public HandlerThread renderThread = null;
    public volatile RecordingHandler renderHandler = null;
    public HandlerThread encodeThread = null;
    public volatile RecordingHandler encodeHandler = null;
    /**
     * Starts with zero permits, so any acquire blocks until a matching release.
     */
    public volatile Semaphore encodeSem = new Semaphore(0);
    public HandlerThread audioThread = null;
    public volatile EncoderHandler audioHandler = null;
    public volatile Semaphore audioSem = new Semaphore(0);
    public final Object audioLock = new Object();
    /**
     * System.nanoTime at the last ACTION_DOWN, used to time swipes.
     */
    public long lastTouchTime;
    /**
     * Zero permits initially, so surfaceDestroyed blocks on it after sending message 114 until the
     * render side releases a permit.
     */
    public final Semaphore shutdownSem = new Semaphore(0);

    // listeners
    public final AudioPositionListener audioListener = new AudioPositionListener(this);

    /**
     * Registers itself as the holder callback, so surfaceCreated, surfaceChanged and
     * surfaceDestroyed drive all setup and teardown.
     */
    public Sview(VhsCam activity, Uri sourceUri) {
        super(activity, null);
        this.activity = activity;

        getHolder().addCallback(this);

        this.sourceUri = sourceUri;

        buildNumber = 0;
        surfaceReady = false;
        firstLaunch = true;
    }

    /**
     * Makes surfaceChanged act only on its first call for this instance.
     */
    public boolean surfaceReady;

    /**
     * Posts a show or hide action to the UI thread. Showing passes view id 4 to hide when the
     * camera supports flash or exposure compensation, and null otherwise. It does nothing before
     * surfaceCreated has made mainHandler.
     */
    public final void setControlsVisible(boolean show) {
        if (mainHandler == null) {
            return;
        }

        final int[] hideViews;
        if (cameraController != null
                && (cameraController.supportsFlash() || cameraController.supportsExposureCompensation())) {
            hideViews = new int[]{4};
        } else {
            hideViews = null;
        }

        if (show) {
            mainHandler.post(new TaskRunnable(this, 1, hideViews));
        } else {
            mainHandler.post(new ViewActionRunnable(this, 4));
        }
    }

    /**
     * Shows the torch button, with the gain icon when state is 1 and the torch icon otherwise.
     *
     * @param state the button state
     */
    public static void updateTorchButton(Sview self, int state) {
        final VhsCam act = self.activity;

        int background;
        if (state == 1) {
            act.torchButton.setLongClickable(false);
            background = R.drawable.gain_256;
        } else {
            act.torchButton.setLongClickable(true);
            background = R.drawable.torch_256;
        }

        act.getButton(4).setBackgroundResource(background);
        act.getButton(4).setVisibility(View.VISIBLE);
    }

    /**
     * Resets the shared state and builds the UI hooks and gesture detectors. It then starts the
     * audio, encode and render threads, each with its own handler; renderHandler is assigned last.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // Set up layout state.
        prefsXml = R.xml.prefs;

        // Set up OpenGL state.
        this.holder = holder;
        mainHandler = new Handler(Looper.getMainLooper());

        // Every field is reset here so a recreated surface does not reuse EGL objects, codecs or
        // timing from a previous one.
        destroyed = false;
        eglDisplay = null;
        eglSurface = null;
        renderSurface = null;
        inputSurface = null;
        surfaceTexture = null;
        cameraController = null;
        audioCodec = null;
        audioRecord = null;
        movieEncoder = null;
        widescreen = false;
        slowDevice = false;
        recording = false;

        baseTime = 0;
        // Sentinel that tells onFrameAvailable the next recorded frame is the first.
        lastTimestamp = Long.MIN_VALUE;
        // -1 makes notifyRenderState ignore calls until a frame has been rendered.
        frameTimeNs = -1;
        timeOffset = 0;
        recordStartTime = 0;

        cameraIndex = 0;
        fpsSelection = -1;
        zoomLevel = 1.0f;
        editOverlay = null;
        tapOnly = false;

        // On NameNotFoundException buildNumber keeps its earlier value, which is 0 on the first
        // surface, and then loadPreferences never clears saved settings.
        try {
            this.buildNumber = this.activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        // get storage paths
        storageDir = new File(activity.outputPath);

        // Native setup is run once per surface creation, before any renderer work is queued.
        afi();

        // set initial view state
        activity.getButton(8).setBackgroundResource(R.drawable.play_256);
        activity.getButton(1).setLongClickable(true);

        editOverlay = new EditOverlay(this);

        // Makes the window resize rather than pan when the soft keyboard opens for title editing.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // This listener is removed again in surfaceDestroyed, so the two steps must stay paired.
        editOverlay.layoutListener = new LayoutChangeListener(0, this);
        editOverlay.container.getViewTreeObserver().addOnGlobalLayoutListener(editOverlay.layoutListener);

        // Gesture detectors
        gestureDetector = new GestureDetector(activity, new SviewGestureListener(this));
        scaleDetector = new ScaleGestureDetector(activity, new SviewScaleListener(this));

        // Controls start hidden; setControlsVisible can post because mainHandler was created
        // above.
        setControlsVisible(false);

        // Each HandlerThread must be started before getLooper, since its looper exists only once
        // the thread runs.
        audioThread = new HandlerThread("audioThreadHdlr");
        audioThread.start();

        audioHandler = new EncoderHandler(this, audioThread.getLooper(), 0);
        encodeThread = new HandlerThread("encodeThreadHdlr");
        encodeThread.start();

        encodeHandler = new RecordingHandler(this, encodeThread.getLooper(), 0);
        renderThread = new HandlerThread("renderThreadHdlr");
        renderThread.start();
        renderHandler = new RecordingHandler(this, renderThread.getLooper(), 1);
    }

    /**
     * Saves the settings and shuts down rendering, waiting for the render thread to release.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // set prefs
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean("first_launch",false);
        // While the settings menu is open, the saved show_date value is left to that screen.
        if (!this.settingsMenu) {
            editor.putBoolean("show_date", rxGetSettingState(1));
        }
        editor.putBoolean("osd_style", rxGetSettingState(6));
        editor.putString("video_filter", String.valueOf(videoFilter));
        // Saved as true only when a camera past index 0 is active; loadPreferences turns it back
        // into cameraIndex 1.
        editor.putBoolean("font_cam", (cameraController != null ? cameraController.currentCameraIndex : -1) > 0);
        editor.putBoolean("title_on", rxGetSettingState(2));
        editor.putString("custom_title", editOverlay.title);
        // Native int setting 7 is the titler font; the value 2 also sets the alternate-font flag.
        int font = rxGetSettingStateInt(7);
        editor.putInt("titler_font", font);
        if (font == 2) {
            editor.putBoolean("use_alt_titler_font", true);
        } else {
            editor.putBoolean("use_alt_titler_font",false);
        }
        // Stored as "x,y", which loadPreferences splits on the comma to restore the title
        // position.
        editor.putString("titler_pos", editOverlay.touchPoint.x + "," + editOverlay.touchPoint.y);
        editor.putFloat("titler_scale", rxGetSettingStateFloat(1));
        // Four floats from native filter setting 4 are joined with commas into one string.
        float[] obars = rxGetFiltSetting(4);
        editor.putString("filter_custom_set", obars[0]+","+obars[1]+","+obars[2]+","+obars[3]);
        // apply writes asynchronously, so this method does not wait for disk.
        editor.apply();

        setControlsVisible(false);
        mainHandler.post(new ViewActionRunnable(this, 6));

        if (editOverlay.layoutListener != null) editOverlay.container.getViewTreeObserver().removeOnGlobalLayoutListener(editOverlay.layoutListener);

        // An active recording is stopped with message 110, the same one toggleRecording sends,
        // before the render thread shuts down.
        if (recording) {
            recording = false;
            renderHandler.sendEmptyMessage(110);
        }

        sourceUri = null;
        destroyed = true;

        try {
            // Message 114 goes to the render thread, and this UI-thread call then blocks until a
            // shutdownSem permit arrives; an interrupt ends the wait early.
            renderHandler.sendEmptyMessage(114);

            // wait for the render thread to release
            shutdownSem.acquire();
        } catch (InterruptedException ignored) {
        }

        // Action 7 runs on a new thread of its own rather than on the calling thread.
        new Thread(new ViewActionRunnable(this, 7)).start();
    }

    /**
     * Render loop.
     */
    public static void onFrameAvailable(Sview self) {
        // Frames are ignored before the texture and window surface exist and after they are
        // cleared.
        if (self.surfaceTexture == null || self.eglSurface == null) {
            return;
        }

        synchronized (self.renderLock) {
            // Wall-clock time taken once per frame and passed to r while recording.
            long frameTime = System.nanoTime();

            if (self.recording && self.renderSurface != null) {
                // recording

                // make sure we draw to the recording surface
                EGL14.eglMakeCurrent(self.eglDisplay, self.renderSurface, self.renderSurface, self.eglContext);

                // tell the texture to update
                self.surfaceTexture.updateTexImage();

                // get timestamp from camera frame
                if (self.sourceUri == null) {
                    self.frameTimeNs = self.surfaceTexture.getTimestamp();
                    // A zero or negative camera timestamp, or one earlier than the base, is
                    // replaced with the system clock.
                    if (self.frameTimeNs <= 0 || self.frameTimeNs < self.lastTimestamp) {
                        // fall back to the system clock
                        self.frameTimeNs = System.nanoTime();
                    }

                    // For example, with a first timestamp of 5,000,000,000 ns, the base becomes
                    // that value and the first pts is 0. A frame at 5,033,000,000 then gets
                    // 33,000,000.
                    if (self.lastTimestamp == Long.MIN_VALUE) {
                        // start of recording
                        self.lastTimestamp = self.frameTimeNs;
                        self.frameTimeNs = 0;
                    } else {
                        self.frameTimeNs = self.frameTimeNs - self.lastTimestamp;
                    }
                } else {
                    // use the import timestamp
                    self.surfaceTexture.getTimestamp();
                    // The texture's timestamp is read but not used; the import time in
                    // microseconds is scaled to nanoseconds.
                    self.frameTimeNs = self.importTimestamp * 1000L;
                }

                // update parameters
                self.r(self.recordStartTime, frameTime);

                // When paused, the texture is still latched and the preview drawn, but no frame
                // goes to the encoder.
                if (!self.paused) {
                    // render at recording size
                    be(self.recordSize[0], self.recordSize[1]);

                    // For example, a frame at 10,000,000,000 ns with a 3,000,000,000 offset is
                    // stamped at 7,000,000,000 ns.
                    self.frameTimeNs -= self.timeOffset;

                    // set the pts for the current frame
                    EGLExt.eglPresentationTimeANDROID(self.eglDisplay, self.renderSurface, self.frameTimeNs);

                    // Swapping the encoder surface hands the finished frame to its consumer with
                    // the pts set just above.
                    EGL14.eglSwapBuffers(self.eglDisplay, self.renderSurface);

                    // notify the encoder
                    self.encodeHandler.sendEmptyMessage(202);
                }

                // render preview to screen
                EGL14.eglMakeCurrent(self.eglDisplay, self.eglSurface, self.eglSurface, self.eglContext);
                bp();
                EGL14.eglSwapBuffers(self.eglDisplay, self.eglSurface);
            } else {
                // update preview
                EGL14.eglMakeCurrent(self.eglDisplay, self.eglSurface, self.eglSurface, self.eglContext);

                self.surfaceTexture.updateTexImage();

                // During the tutorial the frame is latched but not drawn, so the texture queue
                // keeps draining.
                if (self.activity.tutorial.running) return;

                // get timestamp from camera frame
                self.frameTimeNs = self.surfaceTexture.getTimestamp();

                // update parameters
                self.r(0,0);

                // draw preview
                bp();

                EGL14.eglSwapBuffers(self.eglDisplay, self.eglSurface);
            }
        }
    }

    /**
     * Native call made with recordSize before each frame is drawn to the encoder surface.
     */
    public static native void be(int width, int height);

    /**
     * Builds a mono 16-bit AudioRecord from the camcorder source at self.sampleRate with the
     * minimum buffer size. A RuntimeException from the constructor is only logged and leaves
     * audioRecord unchanged.
     */
    public static void startAudio(Sview self) {
        int soundType = MediaRecorder.AudioSource.CAMCORDER;

        int minBufferSize = AudioRecord.getMinBufferSize(self.sampleRate, CHANNEL_IN_MONO, ENCODING_PCM_16BIT);

        try {
            self.audioRecord = new AudioRecord(soundType, self.sampleRate, CHANNEL_IN_MONO, ENCODING_PCM_16BIT, minBufferSize);
        } catch (RuntimeException e){
            Log.e("Sview", "Error initializing audio recorder: "+e);
        }
        if (self.audioRecord != null) {
            if (self.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // A 1024-frame period is 2048 bytes at 16-bit mono, the size of audioBuffer.
                self.audioRecord.setPositionNotificationPeriod(1024);
                self.audioRecord.setRecordPositionUpdateListener(self.audioListener);
            } else {
                // An AudioRecord that exists but did not initialise is reported to the user
                // instead of being wired to the listener.
                self.showError(self.getResources().getString(R.string.MSG_AUDIOREC_ERROR_TITLE),self.getResources().getString(R.string.MSG_AUDIOREC_ERROR_MSG));
            }
        }
    }

    /**
     * Binds framebuffer 0 so the window surface is the target, then clears it to opaque black and
     * presents it.
     */
    public static void clearFrame(Sview self) {
        EGL14.eglMakeCurrent(self.eglDisplay, self.eglSurface, self.eglSurface, self.eglContext);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        EGL14.eglSwapBuffers(self.eglDisplay, self.eglSurface);
    }

    /**
     * Creates the camera controller on the given texture and posts UI actions 8, 9 and 10 for
     * flash, exposure and camera switching as supported. It then records exposure support as
     * slow_shutter_supported. With no cameras, the controller is set back to null and nothing else
     * runs.
     */
    public static void createCameraController(Sview self, SurfaceTexture st) {
        // initial camera setup
        self.cameraController = new CameraController(self.activity, st);
        if (self.cameraController.cameraCount < 1) {
            // no cams found
            self.cameraController = null;
            return;
        }

        if (self.cameraController.supportsFlash()) {
            // camera has flash
            if (self.activity.getButton(4) == null) {
                // Without button 4, the method returns early, so the exposure and switch actions
                // and the preference write are skipped.
                return;
            }
            self.mainHandler.post(new ViewActionRunnable(self, 8));
        }

        if (self.cameraController.supportsExposureCompensation()) {
            // camera supports exposure control
            self.mainHandler.post(new ViewActionRunnable(self, 9));
        }

        if (self.cameraController.hasFrontCamera && self.cameraController.cameraCount > 1) {
            // more than one camera
            self.mainHandler.post(new ViewActionRunnable(self, 10));
        }

        if (self.cameraController != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(self.activity).edit();
            // Slow shutter is offered only where exposure compensation exists; where it does not,
            // slow_shutter_off is stored as false.
            boolean slowShutter = self.cameraController.supportsExposureCompensation();
            editor.putBoolean("slow_shutter_supported", slowShutter);
            if (!slowShutter) {
                editor.putBoolean("slow_shutter_off", false);
            }
            // commit writes synchronously, unlike apply in surfaceDestroyed.
            editor.commit();
        }
    }

    /**
     * Animates the overlay's Y property to targetY over the platform's short animation time,
     * slowing toward the end.
     */
    @SuppressLint("ObjectAnimatorBinding")
    public static void slideView(Sview self, ViewGroup overlay, float targetY){
        ObjectAnimator animate = ObjectAnimator.ofFloat(overlay, "Y", targetY);
        animate.setInterpolator(new DecelerateInterpolator());
        animate.setDuration(self.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animate.start();
    }

    /**
     * Asks the media scanner to add the given file.
     *
     * @param path the file path
     */
    public final void scanMedia(String path) {
        int sdk = Build.VERSION.SDK_INT;
        Context context = this.activity;
        // From API 23 a single scan broadcast is sent; older versions also send the new-picture
        // broadcast.
        if (sdk >= Build.VERSION_CODES.M) {
            Uri uri = Uri.fromFile(new File(path));
            Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            intent.setData(uri);
            context.sendBroadcast(intent);
            return;
        }
        Uri uri = Uri.fromFile(new File(path));
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
        context.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE", uri));
    }

    /**
     * Returns false after showing an error when the storage path cannot be queried or 100 MB or
     * less is free. The limit is the same whether or not recording is running.
     */
    public final boolean checkStorage() {
        StatFs stats;
        try {
            stats = new StatFs(storageDir.getPath());
        } catch (IllegalArgumentException e) {
            Log.e("Sview", "2131689523: " + e);
            showError(getResources().getString(R.string.MSG_STORAGE_ACCESS_ERROR_TITLE), getResources().getString(R.string.MSG_STORAGE_ACCESS_ERROR_MSG));
            return false;
        }

        // Decimal megabytes: 150,000,000 available bytes gives 150, which passes, while
        // 100,000,000 gives 100, which fails.
        long availableMb = stats.getAvailableBytes() / 1000 / 1000;
        if (!recording) {
            if (availableMb <= 100) {
                showError(getResources().getString(R.string.GENERAL_MSG_STORAGE_OUT_TITLE), getResources().getString(R.string.GENERAL_MSG_STORAGE_OUT_MSG));
                return false;
            }
        } else {
            if (availableMb <= 100) {
                showError(getResources().getString(R.string.GENERAL_MSG_STORAGE_OUT_TITLE), getResources().getString(R.string.GENERAL_MSG_STORAGE_OUT_MSG));
                return false;
            }
        }
        return true;
    }

    /**
     * Encodes one PCM chunk and writes the resulting AAC output to the shared muxer, doing nothing
     * when no encoder is attached or recording is paused.
     */
    public final void feedAudio(MediaCodec audioCodec, byte[] sample) {
        // put the audio sample into the audio encoder queue
        if (movieEncoder == null || paused) return;
        // Repeats until one encoded buffer has been drained or recording pauses. Each dequeue
        // waits up to 10000 µs (10 ms). The sample is queued once, into the first free input.
        boolean queued = false;
        while (!paused) {
            MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
            // Once the sample has been queued, -1 skips further input dequeues and the loop only
            // waits on output.
            int inputBufferId = queued ? -1 : audioCodec.dequeueInputBuffer(10000);
            if (inputBufferId >= 0) {
                queued = true;
                ByteBuffer inputBuffer = audioCodec.getInputBuffer(inputBufferId);
                inputBuffer.clear();
                inputBuffer.put(sample);
                // Unless clean audio is set, the native afa pass runs over the just-written buffer
                // with the byte length and a 0.005 threshold.
                if (!cleanAudio) afa(inputBuffer, sample.length, 0.005f);
                audioCodec.queueInputBuffer(inputBufferId, 0, sample.length, 0, 0);
            }

            int outputBufferId = audioCodec.dequeueOutputBuffer(audioInfo, 10000);
            if (outputBufferId >= 0) {
                ByteBuffer outputBuffer = audioCodec.getOutputBuffer(outputBufferId);
                if (outputBuffer == null) {
                    throw new RuntimeException("audio outputBuffer " + outputBufferId + " was null");
                }
                // Position and limit trim the buffer to the codec's valid bytes, so the writer
                // sees only that range.
                outputBuffer.position(audioInfo.offset);
                outputBuffer.limit(audioInfo.offset + audioInfo.size);

                // Codec-config buffers are not written as samples. The write holds the recorder's
                // muxerLock, so it cannot interleave with other code holding that lock.
                if ((audioInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && movieEncoder != null) {
                    VideoRecorder recorder = TextureMovieEncoder.encoder;
                    if (recorder != null) {
                        synchronized (recorder.muxerLock) {
                            TextureMovieEncoder.encoder.writeAudioSample(outputBuffer, audioInfo);
                        }
                    }
                }

                audioCodec.releaseOutputBuffer(outputBufferId, false);
                // One drained output buffer ends the call, so each sample yields at most one
                // written buffer.
                break;
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && movieEncoder != null) {
                VideoRecorder recorder = TextureMovieEncoder.encoder;
                if (recorder != null) {
                    recorder.audioFormat = audioCodec.getOutputFormat();
                }
            }
        }
    }

    /**
     * Start or stop recording based on current recording state.
     */
    public final void toggleRecording() {
        if (!recording) {
            // Recording never starts when storage is short or unreadable.
            if (!checkStorage()) {
                return;
            }

            // The pause icon is shown only for camera recording, not for imports.
            if (this.sourceUri == null) activity.getButton(8).setBackgroundResource(R.drawable.pause_256);
            this.activity.getButton(1).setLongClickable(false);

            if (encodeHandler != null) {
                // Message 201 asks the encode thread to begin; this method does not set recording
                // to true itself.
                encodeHandler.sendEmptyMessage(201);
            }
        } else {
            // Clearing the flag first stops onFrameAvailable from drawing to the encoder surface
            // before message 110 is handled.
            recording = false;

            this.mainHandler.post(new ViewActionRunnable(this, 0));

            if (renderHandler != null) {
                this.renderHandler.sendEmptyMessage(110);
            }
        }
    }

    /**
     * Marks the settings menu as open, which surfaceDestroyed checks, then posts UI action 5.
     */
    public void gotoSettingsMenu() {
        settingsMenu = true;
        mainHandler.post(new ViewActionRunnable(this, 5));
    }

    /**
     * Posts UI action 1 when the camera has a flash, 2 when it has only exposure compensation, and
     * 3 otherwise. It needs a non-null cameraController.
     */
    public final void postRecordStatus() {
        if (this.cameraController.supportsFlash()) {
            // camera has flash
            this.mainHandler.post(new ViewActionRunnable(this, 1));
        } else if (this.cameraController.supportsExposureCompensation()) {
            // no flash, exposure control available
            this.mainHandler.post(new ViewActionRunnable(this, 2));
        } else {
            this.mainHandler.post(new ViewActionRunnable(this, 3));
        }
    }

    /**
     * Finds the highest sample rate supported for mono 16-bit recording.
     * @param s unused
     * @return the sample rate, or 44100 if none is supported
     */
    public static int getSampleRate(Sview s) {
        // The rates are ascending, so the last one with a positive minimum buffer size wins. For
        // example, if 48000 reports an error and 44100 a size, the result is 44100.
        int[] sampleRates = {8000, 11025, 16000, 22050, 44100, 48000};
        int maxRate = 0;

        // find the highest possible supported sample rate
        for (int sampleRate : sampleRates) {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_IN_MONO, ENCODING_PCM_16BIT);
            if (bufferSize > 0) {
                if (sampleRate > maxRate) {
                    maxRate = sampleRate;
                }
            }
        }
        if (maxRate == 0) return 44100;
        return maxRate;
    }

    /**
     * Sends the render thread message 107 when enabled, else 108, once a frame has arrived.
     */
    public final void notifyRenderState(boolean enabled) {
        // Before the first frame, frameTimeNs is still -1 and no message is sent.
        if (frameTimeNs == -1L) {
            return;
        }
        if (enabled) {
            renderHandler.sendEmptyMessage(107);
            return;
        }
        renderHandler.sendEmptyMessage(108);
    }

    /**
     * Handles taps, drags and swipes on the preview.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the switch, so scaling and gestures run alongside
        // the manual swipe logic.
        if (gestureDetector != null) gestureDetector.onTouchEvent(event);
        if (scaleDetector != null) scaleDetector.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // touchX holds the start and end X, and touchY holds the start and end Y.
                touchX[0] = event.getX();
                touchX[1] = event.getX();

                touchY[0] = event.getY();
                touchY[1] = event.getY();

                lastTouchTime = System.nanoTime();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves that have travelled under 10 px horizontally from the down point are
                // consumed without action; vertical travel is not checked.
                if (Math.abs(touchX[0] - event.getX()) < 10) return true;
                if (editOverlay.phase != 1) {
                    if (editOverlay.dragging) {
                        float[] textOffset = new float[]{0, 0};

                        // In landscape, the drag offset is normalised by the preview size;
                        // otherwise no offset is added.
                        if (!rxGetSettingState(3)) {
                            textOffset[0] = dragOffset[0] / previewSize.getWidth();
                            textOffset[1] = dragOffset[1] / previewSize.getHeight();
                        }

                        float[] touchConv = toSurfaceCoords(event.getX(), event.getY());
                        rxMoveText(touchConv[0] + textOffset[0], touchConv[1] + textOffset[1]);
                        // The stored point is what surfaceDestroyed saves as titler_pos.
                        editOverlay.touchPoint.x = touchConv[0] + textOffset[0];
                        editOverlay.touchPoint.y = touchConv[1] + textOffset[1];
                        return true;
                    } else if (!dragLocked) {
                        // Outside title dragging, and unless drag is locked, moves go to the
                        // native side as clamped preview pixels.
                        float[] touchConv = toPreviewCoords(event.getX(), event.getY());
                        rxTouchDrag(touchConv[0], touchConv[1]);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                editOverlay.dragging = false;
                // In tap-only mode a lift is a tap only if it moved 10 px or less horizontally;
                // otherwise it is swallowed.
                if (tapOnly) {
                    float[] touchConv = toPreviewCoords(event.getX(), event.getY());
                    if (Math.abs(touchX[0] - event.getX()) > 10) return true;
                    rxTouchSingle(touchConv[0], touchConv[1]);
                    return true;
                }

                touchX[1] = event.getX();
                touchY[1] = event.getY();

                // Elapsed nanoseconds since ACTION_DOWN; a lift after more than 0.4 s triggers
                // neither a swipe nor a tap.
                long interval = System.nanoTime() - lastTouchTime;

                float diffX = touchX[1] - touchX[0];
                float diffY = touchY[1] - touchY[0];

                // swipes must finish within 0.4 seconds
                if (interval <= 400000000L) {
                    // With native setting 3 on, a rightward swipe over 225 px only closes the
                    // keyboard in phase 1. Vertical swipes change the font in phase 1, and
                    // otherwise step the filter with wraparound.
                    if (rxGetSettingState(3)) {
                        if (diffX > 225) {
                            // horizontal drag
                            if (editOverlay.phase == 1) {
                                editOverlay.inputManager.hideSoftInputFromWindow(editOverlay.container.getWindowToken(), 0);
                            }
                            return true;
                        } else if (diffY > 225) {
                            if (editOverlay.phase == 1) {
                                rxChangeFont();
                            } else {
                                videoFilter = videoFilter + 1;
                                // For example, filter 17 plus one gives 18, which wraps to 0.
                                if (videoFilter >= 18) {
                                    videoFilter = 0;
                                }
                                rxChangeFilter(videoFilter);
                            }
                            return true;
                        } else if (diffY < -225){
                            if (editOverlay.phase == 1) {
                                rxChangeFont();
                            } else {
                                videoFilter = videoFilter - 1;
                                if (videoFilter <= -1) {
                                    videoFilter = 17;
                                }
                                rxChangeFilter(videoFilter);
                            }

                            return true;
                        }
                    } else {
                        // With setting 3 off the axes swap: a downward swipe closes the keyboard.
                        // A rightward swipe steps the filter down and a leftward one steps it up.
                        if (diffY > 225) {
                            // vertical drag
                            if (editOverlay.phase == 1) {
                                editOverlay.inputManager.hideSoftInputFromWindow(editOverlay.container.getWindowToken(), 0);
                            }
                            return true;
                        } else if (diffX > 225) {
                            if (editOverlay.phase == 1) {
                                rxChangeFont();
                            } else {
                                videoFilter = videoFilter - 1;
                                if (videoFilter <= -1) {
                                    videoFilter = 17;
                                }
                                rxChangeFilter(videoFilter);
                            }

                            return true;
                        } else if (diffX < -225){
                            if (editOverlay.phase == 1) {
                                rxChangeFont();
                            } else {
                                videoFilter = videoFilter + 1;

                                if (videoFilter >= 18) videoFilter = 0;

                                rxChangeFilter(videoFilter);
                            }
                            return true;
                        }

                    }
                    // A quick lift that matched no swipe, such as one under 225 px, becomes a
                    // single tap at the mapped point.
                    float[] touchConv = toPreviewCoords(event.getX(), event.getY());
                    rxTouchSingle(touchConv[0], touchConv[1]);
                }
        }
        return true;
    }

    /**
     * Converts touch coordinates to normalized [-1, 1] coordinates for the text overlay.
     *
     * @param x: x coordinate of the touch
     * @param y: y coordinate of the touch
     * @return a 2-size array of the normalized coordinates
     */
    public final float[] toSurfaceCoords(float x, float y) {
        float[] touch = {x, y};

        // Landscape example: with a 1000x500 preview in a 1200x600 view, a touch at (600,300)
        // gives 0.2 minus 200/1000, and 0.2 minus 100/500. That is (0,0), the centre.
        if (!rxGetSettingState(3)) {
            Size offset = new Size(getWidth() - previewSize.getWidth(), getHeight() - previewSize.getHeight());

            touch[0] = (x / previewSize.getWidth() * 2.0f - 1.0f);
            touch[1] = (y / previewSize.getHeight() * 2.0f - 1.0f);
            touch[0] -= (float) offset.getWidth() / (float) previewSize.getWidth();
            touch[1] -= (float) offset.getHeight() / (float) previewSize.getHeight();
        } else {
            // With setting 3 on, the axes swap: overlay x comes from the inverted touch y, and
            // overlay y from touch x, against viewSize.
            Size offset = new Size(getHeight() - viewSize.getWidth(), getWidth() - viewSize.getHeight());

            touch[0] = (1.0f - (y / viewSize.getWidth() * 2.0f));
            touch[1] = (x / viewSize.getHeight() * 2.0f - 1.0f);
            touch[0] += (float) offset.getWidth() / (float) viewSize.getWidth();
            touch[1] += (float) offset.getHeight() / (float) viewSize.getHeight();
        }

        return touch;
    }

    /**
     * Converts touch coordinates to pixel coordinates within the preview, clamped to its bounds.
     *
     * @param x: x coordinate of the touch
     * @param y: y coordinate of the touch
     * @return a 2-size array of the preview coordinates
     */
    public final float[] toPreviewCoords(float x, float y) {
        // With no previewSize yet, the raw touch is returned unchanged and unclamped.
        float[] screen = {x, y};

        if (previewSize != null) {
            Size correction;

            if (!rxGetSettingState(3)) {
                // in landscape
                // Calculate margins.

                correction = new Size(previewSize.getWidth(), previewSize.getHeight());
                // Half the gap on each side centres the preview. With a 1200x600 view and a
                // 1000x500 preview, a touch at (50,300) gives (-50,250), which is clamped to
                // (0,250).
                float xMargin = (this.getWidth() - correction.getWidth()) / 2.0f;
                float yMargin = (this.getHeight() - correction.getHeight()) / 2.0f;

                screen[0] = x - xMargin;
                screen[1] = y - yMargin;
            } else {
                // in portrait
                correction = new Size(viewSize.getWidth(), viewSize.getHeight());
                // The point is rotated: x becomes viewSize width minus the touch y, y becomes the
                // touch x, and then half the height gap is added to x.
                float tmp = screen[0];
                screen[0] = correction.getWidth() - screen[1];
                screen[1] = tmp;

                float xMargin = ((this.getHeight() - correction.getWidth()) / 2.0f) * -1;
                float yMargin = 0;

                screen[0] -= xMargin;
                screen[1] -= yMargin;
            }

            // Both axes are clamped to the 0..width and 0..height range of whichever size was
            // chosen above.
            if (screen[0] < 0) {
                screen[0] = 0;
            }

            if (screen[1] < 0) {
                screen[1] = 0;
            }

            if (screen[0] > correction.getWidth()) {
                screen[0] = correction.getWidth();
            }

            if (screen[1] > correction.getHeight()) {
                screen[1] = correction.getHeight();
            }
        }

        return screen;
    }

    /**
     * Toggles the torch when the camera has a flash and this is no long press,
     * otherwise steps the exposure compensation.
     */
    public final void toggleFlashOrExposure(boolean longPress) {
        if (this.cameraController != null) {
            if (this.cameraController.supportsFlash() && !longPress) {
                // toggle flash
                CameraController controller = this.cameraController;
                EmptyCaptureCallback callback = controller.captureCallback;
                int index = controller.currentCameraIndex;
                // A negative index means no camera is active, and nothing changes.
                if (index >= 0) {
                    CameraInfo info = controller.cameras[index];
                    // Legacy-level cameras are driven through the old Camera parameters; others
                    // get an updated camera2 repeating request.
                    if (info.hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        Camera camera = controller.preAndroid5cam;
                        if (camera != null && info.hasFlash) {
                            Camera.Parameters parameters = camera.getParameters();
                            if (!parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            } else {
                                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            }
                            try {
                                controller.preAndroid5cam.setParameters(parameters);
                            } catch (RuntimeException ignored) {
                            }
                        }
                    } else {
                        CaptureRequest.Builder builder = controller.requestBuilder;
                        if (builder != null && controller.captureSession != null && info.hasFlash) {
                            try {
                                CaptureRequest.Key<Integer> key = CaptureRequest.FLASH_MODE;
                                if (builder.get(key) == CaptureRequest.FLASH_MODE_OFF) {
                                    controller.requestBuilder.set(key, CaptureRequest.FLASH_MODE_TORCH);
                                    controller.captureSession.setRepeatingRequest(controller.requestBuilder.build(), callback, null);
                                } else {
                                    controller.requestBuilder.set(key, CaptureRequest.FLASH_MODE_OFF);
                                    controller.captureSession.setRepeatingRequest(controller.requestBuilder.build(), callback, null);
                                }
                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (this.cameraController.supportsExposureCompensation()) {
                // raise the exposure, or return to the default once above it
                CameraController controller = this.cameraController;
                CameraInfo[] cameras = controller.cameras;
                int index = controller.currentCameraIndex;
                if (index >= 0) {
                    CameraInfo info = cameras[index];
                    if (info.hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        Camera camera = controller.preAndroid5cam;
                        if (camera != null) {
                            Camera.Parameters parameters;
                            int maxExposure;
                            try {
                                parameters = camera.getParameters();
                                if (parameters == null) {
                                    return;
                                }
                                // The lower bound must be present. In this legacy branch a null
                                // lands in the RuntimeException catch and returns.
                                Objects.requireNonNull(cameras[controller.currentCameraIndex].exposureRange.getLower());
                                maxExposure = cameras[controller.currentCameraIndex].exposureRange.getUpper();
                                if (maxExposure == 0) {
                                    return;
                                }
                                int exposure = parameters.getExposureCompensation();
                                // With maxExposure 12 and current 0, ceil(12 x 0.6667) = 9, which
                                // fits, so the target is 9. With current 6, 15 exceeds 12, so the
                                // target stays 12.
                                int raised = exposure + (int) Math.ceil(maxExposure * 0.6667f);
                                if (raised <= maxExposure) {
                                    maxExposure = raised;
                                }
                                if (maxExposure == 0) {
                                    return;
                                }
                            } catch (RuntimeException e) {
                                return;
                            }
                            try {
                                // If the current value is above the default, the default is set;
                                // otherwise the target is set. Repeated presses from a default of
                                // 0 go 0 to 9 and back to 0.
                                parameters.setExposureCompensation(controller.defaultExposure < parameters.getExposureCompensation()
                                        ? controller.defaultExposure : maxExposure);
                                controller.preAndroid5cam.setParameters(parameters);
                            } catch (RuntimeException ignored) {
                            }
                        }
                    } else if (controller.requestBuilder != null && controller.captureSession != null && info.characteristics != null) {
                        Objects.requireNonNull(info.exposureRange.getLower());
                        int maxExposure = cameras[controller.currentCameraIndex].exposureRange.getUpper();
                        if (maxExposure != 0) {
                            CaptureRequest.Builder builder = controller.requestBuilder;
                            CaptureRequest.Key<Integer> key = CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION;
                            int exposure = builder.get(key);
                            // Same step rule as the legacy path, applied to the camera2 AE
                            // compensation key and pushed as a new repeating request.
                            int raised = exposure + (int) Math.ceil(maxExposure * 0.6667f);
                            if (raised <= maxExposure) {
                                maxExposure = raised;
                            }
                            if (maxExposure != 0) {
                                try {
                                    int value = controller.defaultExposure < controller.requestBuilder.get(key)
                                            ? controller.defaultExposure : maxExposure;
                                    controller.requestBuilder.set(key, value);
                                    controller.captureSession.setRepeatingRequest(controller.requestBuilder.build(), controller.captureCallback, null);
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the saved settings, clearing them when the app build is newer than the saved one.
     */
    public final void loadPreferences() {
        VhsCam act = this.activity;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
        if (prefs != null) {
            // readAgain true reapplies XML defaults for any keys that are still missing.
            PreferenceManager.setDefaultValues(act, prefsXml, true);
            int savedBuild = prefs.getInt("build_num", 0);
            // A newer build wipes all settings and stores its number, then recurses once; the
            // second pass sees equal numbers and continues. For example, build 5 over saved 3
            // clears, and the next pass reads 5.
            if (buildNumber > savedBuild) {
                prefs.edit().clear().commit();
                prefs.edit().putInt("build_num", buildNumber).commit();
                loadPreferences();
                return;
            }
            // The tutorial runs until a previous session has saved first_launch as false.
            if (!prefs.getBoolean("first_launch", true)) {
                firstLaunch = false;
                act.tutorial.running = false;
            } else {
                act.tutorial.running = true;
            }
            if (prefs.getBoolean("font_cam", false)) {
                cameraIndex = 1;
            }
            // Stored as a string, so a non-integer value makes parseInt throw.
            fpsSelection = Integer.parseInt(prefs.getString("fps_selection", "-1"));
            String titlerPos = prefs.getString("titler_pos", "");
            if (titlerPos.length() > 0) {
                // Expects the "x,y" form written in surfaceDestroyed; an empty value leaves the
                // current point.
                String[] parts = titlerPos.split(",");
                editOverlay.touchPoint.x = Float.parseFloat(parts[0]);
                editOverlay.touchPoint.y = Float.parseFloat(parts[1]);
            }
            editOverlay.titlerScale = prefs.getFloat("titler_scale", -1.0f);
            widescreen = prefs.getBoolean("widescreen", false);
            cleanAudio = prefs.getBoolean("clean_audio", false);
            slowDevice = prefs.getBoolean("slow_device", false);
            videoFilter = Integer.parseInt(prefs.getString("video_filter", "0"));
            // Filters 16 and 17 are reset to 0 for imported sources.
            if (sourceUri != null && videoFilter >= 16) {
                videoFilter = 0;
            }
        }
    }

    /**
     * Value in microseconds; onFrameAvailable multiplies it by 1000 for imported frames.
     */
    public void setImportTimestamp(long timestamp) {
        importTimestamp = timestamp;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the first change acts. It fixes the buffer to the view size, then sends message 100
        // to the render thread and 204 to the audio thread; later size changes are ignored.
        if (!surfaceReady) {
            surfaceReady = true;

            surfaceSize = new Size(getWidth(), getHeight());

            getHolder().setFixedSize(surfaceSize.getWidth(), surfaceSize.getHeight());

            if (renderHandler != null) this.renderHandler.sendEmptyMessage(100);
            if (audioHandler != null) audioHandler.sendEmptyMessage(204);
        }
    }

    public void setPortrait(boolean conv) {
        // no-op
    }

    /**
     * Posts the dialog task to the main thread, so worker threads can report errors.
     */
    public final void showError(String title, String message) {
        mainHandler.post(new SviewTask(this, title, message));
    }

    /**
     * Sets the zoom; at zoom 1 the camera controller is also reset unless in tap-only mode.
     */
    public final void setZoom(int zoom) {
        // Zoom is applied in native mode 1 first; returning to zoom 1 also asks the controller to
        // autofocus.
        rxZoom(1, zoom);
        if (zoom == 1) {
            CameraController controller = this.cameraController;
            if (controller != null && !tapOnly) {
                controller.triggerAutoFocus();
            }
        }
    }

    /**
     * Called with recordStartTime and the wall-clock frame time while recording, and with zeros
     * for preview-only frames.
     */
    public native void r(long recordStartTime, long frameTime);

    /**
     * Applied in place to a queued audio input buffer with a 0.005 threshold unless clean audio is
     * set.
     */
    public static native void afa(ByteBuffer buffer, int numAudioFrames, float threshold);

    public static native void afi();

    public static native void aff();

    /**
     * Draws the preview to whichever EGL surface is current at the time of the call.
     */
    public static native void bp();

    public native void menu();

    // VHS
    public static native int rxUpdateSize(int width, int height, float scale);

    public static native int i(int width, int height, float scale, int textureId, boolean slowDevice);

    public static native void rxImpSetSpecs(int width, int height, float aspect, int rotationDegrees, int[] fastImport);

    public static native void rxImpCamReset(int sensorOrientation, float aspect, boolean widescreen);
    public static native void rxZoom(int mode, int zoom);
    public static native void rxResetTitle();
    public static native void rxScaleText(float scale, boolean done);
    public static native void rxTouchDrag(float x, float y);
    public static native void rxMoveText(float x, float y);
    public static native void rxTouchSingle(float x, float y);
    public static native void rxToggleCamera(int previewWidth, int previewHeight, float aspect, int sensorOrientation, boolean setAll);
    public static native void rxToggleTitler(int mode);
    public static native void rxUpdateTitle(String title);
    public static native void rxChangeFont();
    public static native void rxChangeFilter(int filter);
    public static native void rxToggleDate();
    public static native void rxCycleOsd();
    public static native void rxSetPrefs(boolean showDate, boolean spoofDate, String customText, boolean useAccel, boolean widescreen, boolean evenWorse, int videoFilter, int day, int month, int year, boolean disablePortrait, boolean frontCamera, int previewWidth, int previewHeight, float aspect, int sensorOrientation, int rotation, int fps, boolean titleOn, boolean clock24hr, boolean slowDevice, boolean osdStyle, int titlerFont, int titlerColor, boolean altTitlerFont, float titleX, float titleY, float titleScale, float[] customFilter, boolean staticOff);
    public static native int p(extraData extraData, Context ctx);
    public static native boolean rxSetSettingState(int mode, int val);
    /**
     * Mode 3 selects the landscape or rotated branch in the touch mapping; modes 1, 2 and 6 are
     * saved as show_date, title_on and osd_style.
     */
    public static native boolean rxGetSettingState(int mode);
    public static native int rxGetSettingStateInt(int mode);
    public static native float rxGetSettingStateFloat(int mode);
    public static native void rxSetRecord(int on, int imported);
    public static native void rxSaveStill(String path, IntBuffer screenFb);
    public static native String rxGetErr();
    /**
     * Filter 4 returns at least four floats, which are saved as filter_custom_set.
     */
    public static native float[] rxGetFiltSetting(int filter);
    public static native void rxFlopSelfie();
    public static native void rxFree();
    public static native void pv(boolean set);

    /**
     * Settings container passed to the native library.
     */
    public static final class extraData {
    }
}
