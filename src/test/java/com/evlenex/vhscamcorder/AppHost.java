package com.evlenex.vhscamcorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;
import app.browser.RecordingHandler;
import com.evlenex.vhscamcorder.shadows.ShadowEglWindow;
import com.evlenex.vhscommon.Sview;
import com.evlenex.vhscommon.VhsCam;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the app under Robolectric the way Android starts it (test host for the start command and
 * the tests; use it from a test class run with RobolectricTestRunner).
 *
 * <ul>
 *   <li>{@link #launch()} / {@link #launch(Intent)}: a landscape phone screen (780x360 dp, xhdpi),
 *       the app's permissions granted, a back camera "0" (flash, AE compensation -12..12) and a
 *       front camera "1" (no flash) registered with the host's CameraManager, the app's raw sounds
 *       playable by the host's MediaPlayer, 16 GB of free storage, then VhsCam through
 *       create, start, resume and visible; the preview surface is created and changed as the
 *       window would (so Sview's threads start and the render thread runs its setup, which stops
 *       at the install check); then {@link #settle()}.
 *   <li>{@link #settle()}: runs the main looper and every app looper thread (render, encode,
 *       audio, camera callbacks, decoder...) until all are idle. {@link #advance(long)} also
 *       lets that much (fake) time pass, frame by frame, for delayed work.
 *   <li>{@link #behindInstallCheck()}: runs {@code RecordingHandler.afterInstallCheck()} on the
 *       render thread (as case 100 does when the check passes) and settles. The install-check
 *       dialog that the refusal put up stays up.
 *   <li>{@link #onRender(Runnable)}: runs code on the render thread and waits for it (the main
 *       looper keeps running meanwhile, as on a device).
 *   <li>{@link #cameraFrame()}: the camera delivers one frame to the preview's SurfaceTexture
 *       (its frame-available listener runs on the render thread).
 *   <li>{@link #pause()} / {@link #resume()}: the activity goes to the background and back; the
 *       preview's surface is destroyed when VhsCam removes it, and made again for the new one.
 *   <li>{@link #dialogs()}, {@link #button(String)}, {@link #describe()}: what the screen shows;
 *       {@link #savePng(File)} draws the window and its dialogs (needs GraphicsMode NATIVE,
 *       which only the start command, {@link StartApp}, uses).
 * </ul>
 *
 * <p>Sview's native library can be linked into one Robolectric sandbox per JVM only: tests must
 * not change the sandbox (no @GraphicsMode, @LooperMode, @SQLiteMode, @ResourcesMode or sdk
 * changes), or Sview's class init fails with "already loaded in another classloader". A test
 * must not leave an app looper thread blocked (e.g. on a latch): Robolectric's reset after each
 * test posts to every looper and waits, so the whole run would hang there.
 */
public final class AppHost {
    /** The eight on-screen buttons, by resource name. */
    public static final String[] BUTTONS = {
        "b_selfie", "b_menu", "b_zoomt", "b_zoomw", "b_torch", "b_titler", "b_rec", "b_play"
    };
    private static final long DRAIN_TIMEOUT_MS = 5000;

    public final ActivityController<VhsCam> controller;
    public final VhsCam activity;
    private final Set<Thread> stuck = new HashSet<>();

    private AppHost(ActivityController<VhsCam> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts VhsCam from the launcher. */
    public static AppHost launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts VhsCam with the given intent (e.g. a shared video in EXTRA_STREAM). */
    public static AppHost launch(Intent intent) {
        RuntimeEnvironment.setQualifiers("w780dp-h360dp-land-xhdpi");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraManager cm = app.getSystemService(CameraManager.class);
        shadowOf(cm).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, 90, true));
        shadowOf(cm).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 270, false));
        // 32 GB of storage, 16 GB free (a test may register a fuller folder with ShadowStatFs)
        ShadowStatFs.registerStats("/", 8 << 20, 4 << 20, 4 << 20);
        for (java.lang.reflect.Field raw : R.raw.class.getFields()) {
            try {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                        + app.getPackageName() + "/" + raw.getInt(null)), new ShadowMediaPlayer.MediaInfo());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        AppHost host = new AppHost(Robolectric.buildActivity(VhsCam.class, intent));
        host.controller.setup();
        host.settle();
        host.attachSurface();
        return host;
    }

    /** PCM chunks the device's AAC encoder has taken in since {@link #aacCodecs()}. */
    public static final AtomicInteger pcmChunks = new AtomicInteger();

    /** The device's AAC encoder (1/8 of the PCM) and decoder (2048 bytes of PCM per packet). */
    public static void aacCodecs() {
        pcmChunks.set(0);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16384, 16384,
                (in, out) -> { pcmChunks.incrementAndGet(); out.put(new byte[in.remaining() / 8]); in.position(in.limit()); }));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> { out.put(new byte[2048]); in.position(in.limit()); }));
    }

    /** Camera characteristics as a camera2 device reports them (hardware level FULL). */
    public static CameraCharacteristics camera(int facing, int orientation, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, flash ? new int[] {0, 1, 2, 3} : new int[] {0, 1});
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new android.util.Rational(1, 6));
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30)});
        s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {0, 1, 3});
        s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        s.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, new int[] {0, 1});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : new Size[] {new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 720),
                new Size(640, 480)}) {
            map.addOutputSize(ImageFormat.PRIVATE, size);
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /** The preview view VhsCam made (null before resume made it). */
    public Sview view() {
        return activity.preview;
    }

    /** The window's part: creates and sizes the preview's surface, then settles. */
    public void attachSurface() {
        Sview view = view();
        if (view == null) {
            return;
        }
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
        }
        ShadowEglWindow.setWindowSize(holder, view.getWidth(), view.getHeight());
        int format = holder.getRequestedFormat() != 0 ? holder.getRequestedFormat() : PixelFormat.RGB_565;
        holder.emitSurfaceChanged(format, view.getWidth(), view.getHeight());
        settle();
    }

    /** Goes to the background: onPause, and the preview's surface is destroyed as it is removed. */
    public void pause() {
        Sview view = view();
        controller.pause();
        if (view != null && view.getParent() == null) {
            ShadowSurfaceView.FakeSurfaceHolder holder =
                    ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
                c.surfaceDestroyed(holder);
            }
        }
        settle();
    }

    /** Comes back: onResume, and the new preview's surface is made. */
    public void resume() {
        controller.resume();
        settle();
        attachSurface();
    }

    /** Runs the main looper and the app's looper threads until all are idle (no time passes). */
    public void settle() {
        Looper main = Looper.getMainLooper();
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            boolean busy = false;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                Thread t = l.getThread();
                if (l == main || !t.isAlive() || stuck.contains(t)) {
                    continue;
                }
                if (!drain(l)) {
                    stuck.add(t);
                    System.err.println("AppHost: thread " + t.getName() + " still busy after "
                            + DRAIN_TIMEOUT_MS + " ms; left running");
                    continue;
                }
                busy |= !l.getQueue().isIdle();
            }
            if (!busy && shadowOf(main).isIdle()) {
                return;
            }
        }
    }

    /** Lets {@code millis} of time pass in 16 ms frames, settling after each. */
    public void advance(long millis) {
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(Math.min(16, millis - t), TimeUnit.MILLISECONDS);
            settle();
        }
    }

    private static boolean drain(Looper looper) {
        CountDownLatch done = new CountDownLatch(1);
        if (!new Handler(looper).post(done::countDown)) {
            return true;
        }
        return await(done, DRAIN_TIMEOUT_MS);
    }

    /** Waits for {@code done}, running the main looper meanwhile as the device's main thread would. */
    private static boolean await(CountDownLatch done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!done.await(5, TimeUnit.MILLISECONDS)) {
                ShadowLooper.idleMainLooper();
                if (System.currentTimeMillis() > end) {
                    return false;
                }
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Runs {@code r} on the render thread, waits for it and rethrows what it threw. */
    public void onRender(Runnable r) {
        RecordingHandler render = view().renderHandler;
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        render.post(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                thrown.set(e);
            } finally {
                done.countDown();
            }
        });
        if (!await(done, 20000)) {
            Thread t = render.getLooper().getThread();
            AssertionError busy = new AssertionError("render thread still busy after 20 s");
            busy.setStackTrace(t.getStackTrace());
            throw busy;
        }
        if (thrown.get() instanceof RuntimeException) {
            throw (RuntimeException) thrown.get();
        } else if (thrown.get() != null) {
            throw new AssertionError(thrown.get());
        }
    }

    /** The camera delivers one preview frame to the preview's SurfaceTexture, then settles. */
    public void cameraFrame() {
        SurfaceTexture texture = view().surfaceTexture;
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        settle();
    }

    /** Begins behind the install check: the tail of render case 100, then settles. */
    public void behindInstallCheck() {
        RecordingHandler render = view().renderHandler;
        onRender(render::afterInstallCheck);
        settle();
    }

    /** The dialogs that are up, oldest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> up = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                up.add(d);
            }
        }
        return up;
    }

    /** One touch event of {@code action} at (5, 5) on {@code b}; whether the view used it. */
    public static boolean touch(View b, int action) {
        long t = SystemClock.uptimeMillis();
        return b.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    /** One of {@link #BUTTONS}, by resource name. */
    public View button(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

    /** What the screen shows: the dialogs that are up and the eight buttons' state. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        List<Dialog> up = dialogs();
        sb.append("Dialogs up: ").append(up.size()).append('\n');
        for (Dialog d : up) {
            sb.append("  ").append(d.getClass().getSimpleName());
            CharSequence title = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle()
                    : Shadow.<ShadowDialog>extract(d).getTitle();
            sb.append("\n    title: ").append(title);
            if (d instanceof AlertDialog) {
                sb.append("\n    message: ").append(String.valueOf(shadowOf((AlertDialog) d).getMessage())
                        .replace("\n", "\n             "));
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                        AlertDialog.BUTTON_NEGATIVE}) {
                    Button b = ((AlertDialog) d).getButton(which);
                    if (b != null && b.getVisibility() == View.VISIBLE) {
                        sb.append("\n    button: ").append(b.getText());
                    }
                }
            } else {
                TextView msg = d.findViewById(android.R.id.message);
                if (msg != null) {
                    sb.append("\n    message: ").append(msg.getText());
                }
            }
            sb.append('\n');
        }
        sb.append("Buttons:\n");
        for (String name : BUTTONS) {
            View b = button(name);
            if (b == null) {
                sb.append(String.format("  %-9s missing%n", name));
                continue;
            }
            String vis = b.getVisibility() == View.VISIBLE ? (b.isShown() ? "visible" : "hidden-by-parent")
                    : b.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
            sb.append(String.format("  %-9s %-16s %s%n", name, vis, b.isEnabled() ? "enabled" : "disabled"));
        }
        return sb.toString();
    }

    /** Draws the activity's window and, over it, each other window (dialogs) to a PNG. */
    public File savePng(File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) {
            View root = wmg.getRootView(name);
            if (root == null || root.getVisibility() != View.VISIBLE) {
                continue;
            }
            canvas.save();
            if (root != decor && root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(((int) (lp.dimAmount * 255) << 24));
                }
                Rect out = new Rect();
                Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, root.getWidth(),
                        root.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, out);
                canvas.translate(out.left, out.top);
            }
            root.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
