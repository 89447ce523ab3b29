/*
 * Drives video recording and the GL/camera render loop through numbered messages, with the mode
 * given at construction picking which set of messages a handler serves. Mode 0 runs the 200-series
 * recording steps in dispatch: prepare, start the encoder, count frames, stop. Any other mode runs
 * the 100-series: EGL setup, the encoder surface, preview sizing, stills, pause and resume, video
 * import and teardown. The two sets hand work to each other through the shared Sview: 200 sends
 * 111, 201 sends 101, 203 sends 103, 110 sends 203, and afterInstallCheck sends 200. Semaphores
 * (audioSem, encodeSem, importer.frameSemaphore) block the sending thread until the other side has
 * finished, so counters, sizes, the importer and the camera controller all live on the view and
 * are read by both.
 */
package app.browser;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import app.camera.CameraController;
import app.camera.CameraInfo;
import app.camera.DialogClickListener;
import app.camera.SignalLatch;
import app.camera.TaskRunnable;

import com.evlenex.vhscommon.Sview;
import com.evlenex.vhscommon.VhsCam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.IntBuffer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public final class RecordingHandler extends Handler {
	/**
	 * 0 sends every message to dispatch; any other value uses the EGL/camera branch of
	 * handleMessage, which casts scratch to int[] and so needs the array the constructor makes for
	 * mode 1.
	 */
	public final int mode;
	/**
	 * Shared state for both modes: EGL objects, semaphores, the camera controller, the importer,
	 * recording flags and counters.
	 */
	public final Sview view;
	// mode 0: timestamp of the current recording, mode 1: the camera texture id
	public Serializable scratch;

	/**
	 * Only mode 1 allocates scratch, as a one-element array that glGenTextures fills in case 100.
	 * Other modes leave it null until updateOutputName stores a timestamp string in it.
	 */
	public RecordingHandler(Sview view, Looper looper, int mode) {
		super(looper);
		this.mode = mode;
		this.view = view;
		switch (mode) {
			case 1:
				scratch = new int[1];
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on a mode 0 handler. Each case may block on a semaphore until another thread releases
	 * it, so the work here is ordered by those waits rather than by message order alone.
	 */
	private final void dispatch(Message msg) {
		switch (msg.what) {
			// Prepares for the next recording. The first audioSem acquire blocks until a permit
			// exists (the message names GL init). The second waits until the audio handler has
			// handled 207. Only then does it post task 0 to the main thread and check storage.
			case 200: {
				updateOutputName();
				try {
					view.audioSem.acquire();
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted while waiting on GL to init", e);
				}
				view.audioHandler.sendEmptyMessage(207);
				try {
					view.audioSem.acquire();
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted while waiting for audio recorder to stop", e);
				}
				view.mainHandler.post(new SviewTaskRunnable(this, 0));
				view.checkStorage();
				// Set when an import is pending: the render handler opens the source video with
				// 111.
				if (view.sourceUri != null) {
					view.renderHandler.sendEmptyMessage(111);
				}
				break;
			}
			case 201: {
				// Derives the record size and bitrate cap, then builds the encoder. For imports
				// the size starts as the source size. 4:3 output from a source wider than 1.35
				// gets a width of height×4/3 rounded to a multiple of 16: height 720 gives
				// 959.98/16 → 60 → 960.
				File file = new File(view.outputName);
				int capBitrate;
				boolean isCfr;
				if (view.sourceUri != null) {
					int[] size = view.recordSize;
					VideoInfo info = view.importer.videoInfo;
					int width = size[0] = info.width;
					int height = size[1] = info.height;
					boolean wide = view.widescreen;
					// In widescreen, a near-4:3 source (aspect between 1.08 and 1.35) is widened
					// the same way: 960×720 becomes 1280×720.
					if (!wide && info.aspect > 1.35F) {
						size[0] = Math.round(height * 1.3333F / 16.0F) * 16;
					} else if (wide) {
						float aspect = info.aspect;
						if (aspect > 1.08F && aspect < 1.35F) {
							size[0] = Math.round(width * 1.3333F / 16.0F) * 16;
						}
					}
					// The cap is keyed on the source's short side: width when portrait (aspect
					// below 0.85), height otherwise. 720–1088 gives 12 MiB/s, above 1088 gives 16,
					// and below 720 it stays at 6. For example, 1920×1080 has a height of 1080,
					// which falls in 720–1088, so the cap is 12×1024×1024.
					capBitrate = 6 * 1024 * 1024;
					if (info.aspect < 0.85F) {
						if (info.width <= 1088) {
							if (info.width >= 720) {
								capBitrate = 12 * 1024 * 1024;
							}
						} else {
							capBitrate = 16 * 1024 * 1024;
						}
					} else {
						if (info.height <= 1088) {
							if (info.height >= 720) {
								capBitrate = 12 * 1024 * 1024;
							}
						} else {
							capBitrate = 16 * 1024 * 1024;
						}
					}
					isCfr = true;
				} else {
					// The camera size comes from the widescreen flag, slowDevice and setting 3.
					// When setting 3 is on, the output is portrait (720×1280, or 400×720 on slow
					// devices) whatever the widescreen flag says. Otherwise it is 960×720 or
					// 1280×720, and on slow devices 640×480 or 720×400.
					int[] size = view.recordSize;
					if (!view.widescreen) {
						if (!view.slowDevice) {
							if (Sview.rxGetSettingState(3)) {
								size[0] = 720;
								size[1] = 1280;
							} else {
								size[0] = 960;
								size[1] = 720;
							}
						} else if (Sview.rxGetSettingState(3)) {
							size[0] = 400;
							size[1] = 720;
						} else {
							size[0] = 640;
							size[1] = 480;
						}
					} else if (!view.slowDevice) {
						if (Sview.rxGetSettingState(3)) {
							size[0] = 720;
							size[1] = 1280;
						} else {
							size[0] = 1280;
							size[1] = 720;
						}
					} else if (Sview.rxGetSettingState(3)) {
						size[0] = 400;
						size[1] = 720;
					} else {
						size[0] = 720;
						size[1] = 400;
					}
					// 8192 KiB + 768 KiB, so 9,175,040.
					capBitrate = 8192 * 1024 + 768 * 1024;
					isCfr = false;
				}
				// The success path returns from inside this block. Leaving it by break, after an
				// encoder IOException or an interrupted wait, falls through to the error posting
				// below it.
				startFailed: {
					try {
						int[] size = view.recordSize;
						view.movieEncoder = new TextureMovieEncoder(size[0], size[1], capBitrate, isCfr, file,
								view.audioCodec);
					} catch (IOException e) {
						e.toString();
						break startFailed;
					}
					// When an audio codec exists it is fed through a 2048-byte buffer.
					MediaCodec encoder = view.audioCodec;
					if (encoder != null) {
						view.feedAudio(encoder, new byte[2048]);
					}
					// The encoder's input surface is copied to the view so that case 101 can wrap
					// it in an EGL surface. If there is none, 101 only releases encodeSem.
					VideoRecorder input = TextureMovieEncoder.encoder;
					if (input != null) {
						view.inputSurface = input.inputSurface;
					}
					// Blocks until the render handler has handled 101, which releases encodeSem in
					// both of its branches, so this wait always ends once 101 runs.
					view.renderHandler.sendEmptyMessage(101);
					try {
						view.encodeSem.acquire();
					} catch (InterruptedException e) {
						e.toString();
						break startFailed;
					}
					// Per-recording counters are reset before audio starts with 205. This also
					// makes the pause arithmetic in 107/108 start from a timeOffset of zero.
					view.frameCount = 0L;
					view.lastTimestamp = Long.MIN_VALUE;
					view.frameTimeNs = -1L;
					view.paused = false;
					view.timeOffset = 0L;
					view.audioHandler.sendEmptyMessage(205);
					return;
				}
				// Reached only by a break out of startFailed. It posts the error text and task 1
				// to the main thread.
				view.mainHandler.post(new TaskRunnable(view, 2, "Couldn't create video file!"));
				view.recording = true;
				view.mainHandler.post(new SviewTaskRunnable(this, 1));
				return;
			}
			// Per-frame message. It does nothing when not recording or when paused, so paused
			// frames are neither encoded nor counted.
			case 202:
				if (view.recording) {
					if (view.paused) {
						break;
					}
					long frameNum = view.frameCount;
					// check the free space once every 60 frames
					if (frameNum % 60L == 0L && frameNum > 0L && !view.checkStorage()) {
						view.mainHandler.post(new SviewTaskRunnable(this, 2));
						// Counted, so the check and its stop are not repeated on the next frame.
						view.frameCount += 1L;
						return;
					}
					// The first frame forwarded stamps recordStartTime. Case 203 resets it to 0
					// for the next recording.
					TextureMovieEncoder recorder = view.movieEncoder;
					if (recorder != null) {
						recorder.frameAvailable();
					}
					if (view.recordStartTime == 0L) {
						view.recordStartTime = System.nanoTime();
					}
					System.nanoTime();
					view.frameCount += 1L;
					return;
				}
				break;
			// Stop order: audio first (206, then wait), then queued 202 frames are dropped so none
			// reach the closing encoder. Next, the encoder gets message 1 and its running flag is
			// read under its lock every 250 ms until it turns false. Only then is the file scanned
			// and the encoder cleared.
			case 203: {
				view.audioHandler.sendEmptyMessage(206);
				try {
					view.audioSem.acquire();
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted while waiting for audio recorder to stop", e);
				}
				removeMessages(202);
				TextureMovieEncoder recorder = view.movieEncoder;
				if (recorder != null) {
					recorder.handler.sendMessage(recorder.handler.obtainMessage(1));
					// wait for the encoder to finish writing
					while (true) {
						// view.movieEncoder is read again on each pass, under the encoder's own
						// lock.
						TextureMovieEncoder current = view.movieEncoder;
						boolean recording;
						synchronized (current.lock) {
							recording = current.running;
						}
						if (!recording) {
							break;
						}
						try {
							Thread.sleep(250L, 0);
						} catch (InterruptedException e) {
						}
					}
					view.scanMedia(view.outputName);
					view.movieEncoder = null;
				}
				// A live importer is cancelled with message 3, and this thread waits on
				// frameSemaphore (created with zero permits) until the importer releases it.
				VideoImporter importer = view.importer;
				if (importer != null) {
					importer.cancelled = true;
					importer.progressHandler.sendEmptyMessage(3);
					try {
						importer.frameSemaphore.acquire();
					} catch (InterruptedException e) {
					}
					view.importer = null;
				}
				// After an import, the source is cleared and the render handler restores the
				// camera with 103.
				if (view.sourceUri != null) {
					view.sourceUri = null;
					view.renderHandler.sendEmptyMessage(103);
				}
				// Same audio handshake as case 200. The output name is then renewed so the next
				// recording does not reuse this file.
				view.audioHandler.sendEmptyMessage(207);
				try {
					view.audioSem.acquire();
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted while waiting for audio recorder to stop", e);
				}
				updateOutputName();
				view.recordStartTime = 0L;
				view.setControlsVisible(true);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * The name has the pattern VHS_ + eight date digits, underscore, six time digits and a literal
	 * "00", then .MP4, placed under storageDir. It overwrites scratch, so it belongs on the mode 0
	 * handler; on mode 1 it would replace the texture id array.
	 */
	public void updateOutputName() {
		scratch = new SimpleDateFormat("yyyyMMdd_HHmmss00", Locale.US).format(new Date());
		view.outputName = view.storageDir.getPath() + File.separator + "VHS_" + (String) scratch + ".MP4";
	}

	// The rest of render message 100, behind the install check: case 100 calls it only when the
	// check (native p) passes. Runs on the render thread with the window EGL surface current.
	public final void afterInstallCheck() {
		// Queries the current surface size again. Sview.i receives it with a scale of 1.0, the
		// texture id from scratch and the slow-device flag.
		int[] surfaceSize = new int[2];
		EGL14.eglQuerySurface(view.eglDisplay, view.eglSurface, EGL14.EGL_WIDTH, surfaceSize, 0);
		EGL14.eglQuerySurface(view.eglDisplay, view.eglSurface, EGL14.EGL_HEIGHT, surfaceSize, 1);
		view.loadPreferences();

		int iret;
		if (view.cameraController != null) iret = Sview.i(surfaceSize[0], surfaceSize[1], 1.0F, ((int[]) scratch)[0], view.slowDevice);
		else iret = Sview.i(surfaceSize[0], surfaceSize[1], 1.0F, ((int[]) scratch)[0], view.slowDevice);
		// On a nonzero return the preview stops, an error dialog with that code is posted, and
		// nothing below runs, so message 200 is never sent.
		if (iret != 0) {
			CameraController camera = view.cameraController;
			if (camera != null) {
				camera.stopPreview();
			}
			view.mainHandler.post(new androidx.emoji2.text.RendererErrorDialog(view, iret, 1));
			return;
		}
		// With no import, success means the camera opened; without a controller it is false. With
		// an import, a VideoImporter is built instead and counts as success.
		boolean inited;
		if (view.sourceUri == null) {
			CameraController camera = view.cameraController;
			inited = camera != null ? camera.openCamera(view.cameraIndex, view.fpsSelection) : false;
		} else {
			Object buffer = view.renderLock;
			Sview self = view.self;
			VhsCam activity = view.activity;
			// Fields are nulled first and then wired: the activity as context, renderLock as
			// frameLock (the lock drawing uses), a main-looper handler for toasts, and an
			// EncoderHandler in mode 2 on a new "decodeThread". frameSemaphore starts with no
			// permits, so acquires in 110, 115 and 203 block until the importer releases one.
			VideoImporter importer = new VideoImporter();
			importer.context = null;
			importer.handler = null;
			importer.cancelled = false;
			importer.decodeThread = null;
			importer.progressHandler = null;
			importer.view = null;
			importer.listener = new SignalLatch();
			importer.frameLock = null;
			importer.frameSemaphore = new Semaphore(0);
			importer.pendingTimestamps = new ArrayList<>();
			importer.context = activity;
			importer.frameLock = buffer;
			importer.view = self;
			importer.handler = new Handler(Looper.getMainLooper());
			HandlerThread thread = new HandlerThread("decodeThread");
			importer.decodeThread = thread;
			thread.start();
			importer.progressHandler = new EncoderHandler(importer, thread.getLooper(), 2);
			view.importer = importer;
			inited = true;
		}
		// Preferences are pushed to the renderer only while the view is alive.
		if (!view.destroyed) {
			SharedPreferences prefs0 = PreferenceManager.getDefaultSharedPreferences(view.activity);
			if (prefs0 != null) {
				// Formatting and then parsing with MM/dd/yyyy drops the time of day, leaving
				// midnight. A stored fake_date is parsed the same way, but without spoof_date the
				// calendar is reset to today by the check that follows.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
				Calendar cal = new GregorianCalendar();
				sdf.setTimeZone(cal.getTimeZone());
				if (prefs0.getString("fake_date", "").equals("")) {
					cal.setTime(sdf.parse(sdf.format(new Date()), new ParsePosition(0)));
				} else {
					cal.setTime(sdf.parse(prefs0.getString("fake_date", sdf.format(new Date())), new ParsePosition(0)));
				}
				if (!prefs0.getBoolean("spoof_date", false)) {
					cal.setTime(sdf.parse(sdf.format(new Date()), new ParsePosition(0)));
				}
				boolean sd = prefs0.getBoolean("show_date", true);
				Size dim = new Size(0, 0);
				float[] fs = new float[4];
				float aspect;
				int devrot;
				int fps;
				// With a camera: its preview size, aspect, sensor orientation and the upper bound
				// of the selected fps range, or 30 when no range is selected. Without one (an
				// import): a 0×0 size, aspect 1, rotation 0 and 30 fps.
				if (view.cameraController != null) {
					int width = view.cameraController.getPreviewSize(view.cameraIndex).getWidth();
					int height = view.cameraController.getPreviewSize(view.cameraIndex).getHeight();
					dim = new Size(width, height);
					aspect = view.cameraController.getAspectRatio(view.cameraIndex);
					devrot = view.cameraController.getSensorOrientation(view.cameraIndex);
					CameraController camera = view.cameraController;
					int current = camera.currentCameraIndex;
					Range fpsRange = null;
					if (current != -1) {
						CameraInfo info = camera.cameras[current];
						int fpsIndex = info.fpsIndex;
						if (fpsIndex >= 0) {
							fpsRange = info.fpsRanges[fpsIndex];
						}
					}
					if (fpsRange != null) {
						fps = (Integer) fpsRange.getUpper();
					} else {
						fps = 30;
					}
				} else {
					aspect = 1.0F;
					devrot = 0;
					fps = 30;
				}
				String titleText = prefs0.getString("custom_title", "");
				EditOverlay ol = view.editOverlay;
				ol.title = titleText;
				PointF touch = ol.touchPoint;
				float tx = touch.x;
				float ty = touch.y;
				float ts = ol.titlerScale;
				// The set is read as four comma-separated numbers into fs. When it is unset, all
				// four stay 0.
				String customSet = prefs0.getString("filter_custom_set", null);
				if (customSet != null) {
					String[] parts = customSet.split(",", 4);
					for (int i = 0; i < 4; i++) {
						fs[i] = Float.parseFloat(parts[i]);
					}
				}
				// Calendar.MONTH is zero-based, so January arrives as 0. titler_color is stored as
				// a string and parsed to an int.
				Sview.rxSetPrefs(sd, prefs0.getBoolean("spoof_date", false), titleText,
						prefs0.getBoolean("use_accel", true), prefs0.getBoolean("widescreen", false),
						prefs0.getBoolean("even_worse", true), view.videoFilter,
						cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR),
						prefs0.getBoolean("disable_portrait", false), prefs0.getBoolean("font_cam", false),
						dim.getWidth(), dim.getHeight(), aspect, devrot,
						view.activity.getWindowManager().getDefaultDisplay().getRotation(), fps,
						prefs0.getBoolean("title_on", false), prefs0.getBoolean("clock_24hr", false),
						prefs0.getBoolean("slow_device", false), prefs0.getBoolean("osd_style", true),
						prefs0.getInt("titler_font", 0),
						Integer.parseInt(prefs0.getString("titler_color", "0")),
						prefs0.getBoolean("use_alt_titler_font", false), tx, ty, ts, fs,
						prefs0.getBoolean("i_hate_the_static", false));
				// Recomputes preview sizes now that settings, including widescreen, are applied.
				if (view.eglSurface != null && view.renderHandler != null) {
					view.renderHandler.sendEmptyMessage(102);
				}
			}
		}

		if (inited) {
			if (view.cameraIndex == 1) {
				// Drawing happens under renderLock, the same lock that case 115
				// takes to stop the camera.
				synchronized (view.renderLock) {
					Sview.rxFlopSelfie();
				}
			}
			// Stores fps_all_rates as each camera's maximum rates joined by commas, with cameras
			// separated by ':'. Only indices 0 and 1 contribute.
			String s = "";
			if (view.cameraController != null) {
				// collect the maximum frame rates of the first two cameras
				int i = 0;
				while (true) {
					CameraController camera = view.cameraController;
					int numCameras = camera.cameraCount;
					if (i >= numCameras) {
						break;
					}
					if (i < 2) {
						CameraInfo[] cameras = camera.cameras;
						int index;
						if (i >= numCameras) {
							index = numCameras - 1;
						} else {
							index = i;
						}
						Range[] ranges;
						if (index != -1) {
							ranges = cameras[index].fpsRanges;
						} else if (camera.currentCameraIndex < 0) {
							ranges = cameras[0].fpsRanges;
						} else {
							ranges = cameras[camera.currentCameraIndex].fpsRanges;
						}
						for (int k = 0; k < ranges.length; k++) {
							int j = (Integer) ranges[k].getUpper();
							// Rates reported in scaled units are reduced to frames per second:
							// 30000 → 30, 3000 → 30, 300 → 30. A camera with uppers 15 and 30
							// followed by one with 30000 gives "15,30:30".
							if (j > 10000) j /= 1000;
							else if (j > 1000) j /= 100;
							else if (j > 100) j /= 10;
							s = s + j + ",";
						}
						if (s.length() > 0) s = s.substring(0, s.length() - 1);
						if (i + 1 < view.cameraController.cameraCount) s = s + ":";
					}
					i++;
				}
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(view.activity).edit();
				edit.putString("fps_all_rates", s);
				edit.apply();
			}
		} else {
			// Shown when the camera failed to open or no controller exists.
			view.showError("Oopsie!", "Can't open the camera. It may be in use by another app. If this keeps happening, try restarting your device.");
		}
		// Sent even after a camera failure, so the recording side is prepared whenever the view is
		// alive.
		if (!view.destroyed) view.encodeHandler.sendEmptyMessage(200);
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (mode) {
			case 0:
				dispatch(msg);
				return;
			default:
				switch (msg.what) {
					// Builds EGL on the view's holder: display, init, config, ES2 context and
					// window surface, then makes it current. The config array's length comes from
					// view.eglConfigs, and only its first entry is used.
					case 100: {
						if (view.holder == null) {
							throw new RuntimeException("GL Error: Surface is null");
						}
						int[] eglVersion = new int[2];
						int[] surfaceSize = new int[2];
						int[] numConfigs = new int[1];
						// RGBA8888, OpenGL ES 2, recordable
						int[] configAttribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
								EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
								EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
						int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
						int[] surfaceAttribs = {EGL14.EGL_NONE};
						view.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
						EGLDisplay display = view.eglDisplay;
						if (display == EGL14.EGL_NO_DISPLAY) {
							throw new RuntimeException("EGL Error: Unable to get EGL14 display");
						}
						// Stores the EGL major and minor version in eglVersion[0] and [1].
						if (!EGL14.eglInitialize(display, eglVersion, 0, eglVersion, 1)) {
							view.eglDisplay = null;
							throw new RuntimeException("EGL Error: Unable to initialize EGL14");
						}
						EGLConfig[] configs = view.eglConfigs;
						if (!EGL14.eglChooseConfig(view.eglDisplay, configAttribs, 0, configs, 0, configs.length,
								numConfigs, 0)) {
							throw new RuntimeException("EGL Error: Couldn't find configuration for EGL surface");
						}
						view.eglContext = EGL14.eglCreateContext(view.eglDisplay, view.eglConfigs[0],
								EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
						view.eglSurface = EGL14.eglCreateWindowSurface(view.eglDisplay, view.eglConfigs[0],
								view.holder, surfaceAttribs, 0);
						EGLSurface eglSurface = view.eglSurface;
						if (eglSurface == null) {
							throw new RuntimeException("EGL Error: The preview EGLSurface was null");
						}
						EGL14.eglMakeCurrent(view.eglDisplay, eglSurface, eglSurface, view.eglContext);
						EGL14.eglQuerySurface(view.eglDisplay, view.eglSurface, EGL14.EGL_WIDTH, surfaceSize, 0);
						EGL14.eglQuerySurface(view.eglDisplay, view.eglSurface, EGL14.EGL_HEIGHT, surfaceSize, 1);
						// The texture id lands in scratch[0]. The SurfaceTexture and the camera
						// controller are built on it, and afterInstallCheck and case 115 read it
						// from there.
						GLES20.glGenTextures(1, (int[]) scratch, 0);
						try {
							view.surfaceTexture = new SurfaceTexture(((int[]) scratch)[0], false);
						} catch (Surface.OutOfResourcesException e) {
							e.toString();
							break;
						}
						// Frame callbacks are delivered on renderHandler's looper.
						view.surfaceTexture.setOnFrameAvailableListener(new FrameAvailableListener(this), view.renderHandler);
						Sview.createCameraController(view, view.surfaceTexture);
						if (view.cameraController == null) {
							Log.e("Sview", "Couldn't initialize the camera");
						}
						// A nonzero result shows a dialog that cannot be cancelled, with only a
						// Quit button, and afterInstallCheck is skipped. -102 selects the first
						// message text; any other code selects the second. The code and rxGetErr()
						// are appended.
						int result = Sview.p(view.extraData, view.activity);
						if (result != 0) {
							VhsCam activity = view.activity;
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							String message;
							if (result == -102)
								message = "Error launching app.\nPlease reinstall it from Google Play.";
							else message = "This app cannot continue.\nPlease reinstall it from Google Play.";
							builder.setTitle("Error");
							builder.setMessage(message + "\n[" + result + ", " + Sview.rxGetErr() + "]");
							builder.setCancelable(false);
							builder.setNegativeButton("Quit", new DialogClickListener(1, view));
							builder.create().show();
							break;
						}

						afterInstallCheck();
						break;
					}
					// Rebuilds the EGL surface over the encoder's input surface for each
					// recording, destroying the previous one first. Case 201 is blocked on
					// encodeSem, so both paths must release it.
					case 101: {
						if (view.inputSurface == null) {
							view.encodeSem.release();
							break;
						}
						int[] surfaceAttribs = {EGL14.EGL_NONE};
						EGLSurface surface = view.renderSurface;
						if (surface != null) {
							EGL14.eglDestroySurface(view.eglDisplay, surface);
						}
						view.renderSurface = EGL14.eglCreateWindowSurface(view.eglDisplay, view.eglConfigs[0],
								view.inputSurface, surfaceAttribs, 0);
						view.encodeSem.release();
						break;
					}
					// Derives the preview size from the view. For a view wider than 1.35, 4:3 uses
					// the full height: 2340×1080 gives 1439×1080, because the int cast truncates
					// 1439.96. Otherwise the width is full: 1080 wide gives 810 tall at 4:3 or 607
					// at 16:9. viewSize is always width/1.7778 by width.
					case 102: {
						EGLDisplay display = view.eglDisplay;
						if (display != null) {
							EGLSurface surface = view.eglSurface;
							if (surface == null) {
								break;
							}
							int[] s = new int[2];
							EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, s, 0);
							EGL14.eglQuerySurface(view.eglDisplay, view.eglSurface, EGL14.EGL_HEIGHT, s, 1);

							float wref;
							float href;

							if ((float) view.getWidth() / view.getHeight() > 1.35F) {
								if (!view.widescreen) {
									wref = view.getHeight() * 1.3333F;
									href = view.getHeight();
								} else {
									wref = view.getWidth();
									href = view.getWidth() / 1.7778F;
								}
							} else if (!view.widescreen) {
								wref = view.getWidth();
								href = view.getWidth() / 1.3333F;
							} else {
								wref = view.getWidth();
								href = view.getWidth() / 1.7778F;
							}

							view.previewSize = new Size((int) wref, (int) href);
							view.viewSize = new Size((int) (view.getWidth() / 1.7778F), view.getWidth());

							// The renderer gets the EGL surface's own size, not previewSize.
							Sview.rxUpdateSize(s[0], s[1], 1.0F);
							if (view.cameraController == null) Sview.clearFrame(view);
						}
						break;
					}
					// Restores the camera after an import. It resets the renderer with the sensor
					// orientation, aspect and widescreen flag, reopens the camera, and queues 102
					// on this handler to resize the preview.
					case 103: {
						PreferenceManager.getDefaultSharedPreferences(view.activity);
						CameraController camera = view.cameraController;
						if (camera != null) {
							int orientation = camera.getSensorOrientation(view.cameraIndex);
							Sview.rxImpCamReset(orientation, view.cameraController.getAspectRatio(view.cameraIndex), view.widescreen);
							view.cameraController.openCamera(view.cameraIndex, view.fpsSelection);
						}
						sendEmptyMessage(102);
						break;
					}
					// Saves a still named with the same pattern as videos but ending in .JPG. From
					// Android Q onward it goes through MediaStore; below that, rxSaveStill writes
					// to the path itself and the file is then scanned.
					case 105: {
						String fn = new SimpleDateFormat("yyyyMMdd_HHmmss00", Locale.US).format(new Date());
						String title = view.storageDir.getPath() + File.separator + "VHS_" + fn + ".JPG";
						final String[] segs = view.storageDir.getPath().split(File.separator);
						final String tail = segs[segs.length - 1];
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							ContentResolver rslv = view.activity.getContentResolver();
							ContentValues cv = new ContentValues();
							cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "VHS_" + fn);
							cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
							cv.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
							// IS_PENDING hides the entry until the JPEG is written. It is cleared
							// below once it is; an entry whose writing failed is removed instead.
							cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
							// The image goes under DCIM, in a folder named after the last segment
							// of storageDir.
							cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + tail);
							Uri cu;
							try {
								// If the insert throws, the case ends with no entry and nothing
								// drawn.
								cu = rslv.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
							} catch (RuntimeException e) {
								view.storageDir.getPath();
								e.toString();
								break;
							}
							// The pixel buffer is sized from previewSize, so case 102 must have
							// run before a still is taken.
							final int w = view.previewSize.getWidth(), h = view.previewSize.getHeight();
							// rxSaveStill fills a w×h ARGB buffer, which becomes a bitmap
							// compressed to JPEG at quality 80.
							int[] buf = new int[w * h];
							Sview.rxSaveStill(title, IntBuffer.wrap(buf));
							Bitmap b = Bitmap.createBitmap(buf, w, h, Bitmap.Config.ARGB_8888);

							try (OutputStream os = rslv.openOutputStream(cu)) {
								b.compress(Bitmap.CompressFormat.JPEG, 80, os);
								os.flush();
							} catch (FileNotFoundException ex) {
								ex.toString();
								rslv.delete(cu, null, null);
								break;
							} catch (IOException ex) {
								ex.toString();
								rslv.delete(cu, null, null);
								break;
							}

							cv.clear();
							cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
							rslv.update(cu, cv, null, null);
							break;
						}
						Sview.rxSaveStill(title, null);
						view.scanMedia(title);
						break;
					}
					case 107: {
						view.paused = true;
						Sview.pv(true);
						// While paused, timeOffset holds the time (ns) of the last frame before the
						// pause. On resume it becomes the total time spent paused, which the render
						// loop subtracts: a pause from 3.0 s to 4.2 s gives 1.2 s.
						view.timeOffset = view.frameTimeNs;
						System.nanoTime();
						break;
					}
					// Reads the frame time stamped by 107, so it only gives the pause length when
					// 107 came first.
					case 108: {
						view.timeOffset = view.frameTimeNs - view.timeOffset;
						Sview.pv(false);
						view.paused = false;
						break;
					}
					// Starts recording. For an import it sets the record flag and resets
					// importTimestamp, and the importer starts decoding with message 1 when a
					// source is set. For the camera it only changes the renderer's record state.
					case 109:
						if (view.sourceUri != null) {
							Sview.rxSetRecord(1, 1);
							view.recording = true;
							view.importTimestamp = 0L;
							VideoImporter importer = view.importer;
							if (importer.videoInfo.uri != null) {
								importer.progressHandler.sendEmptyMessage(1);
							}
							break;
						}
						Sview.rxSetRecord(1, 0);
						break;
					// Stops recording. For an import the importer is cancelled with message 2, and
					// this thread waits for its frameSemaphore. The camera controller, dropped in
					// 111, is then recreated on the same SurfaceTexture, and audio goes back to
					// the device sample rate in mono.
					case 110: {
						Sview.rxSetRecord(0, 0);
						view.paused = false;
						if (view.sourceUri != null) {
							VideoImporter importer = view.importer;
							importer.cancelled = true;
							importer.progressHandler.sendEmptyMessage(2);
							try {
								importer.frameSemaphore.acquire();
							} catch (InterruptedException e) {
							}
							Sview.createCameraController(view, view.surfaceTexture);
							if (view.cameraController == null) {
								Log.e("Sview", "Couldn't initialize the camera!");
							}
							view.sampleRate = Sview.getSampleRate(view);
							view.channelCount = 1;
						}
						// view.importer is still set here, so 203 cancels it again, waits, and
						// clears it.
						view.encodeHandler.sendEmptyMessage(203);
						break;
					}
					// Opens the source video. vi ends non-null whenever a video track was found,
					// even if audio setup failed. It ends null when the uri or texture is missing,
					// the file cannot be opened, or there is no video track.
					case 111: {
						VideoImporter importer = view.importer;
						Uri uri = view.sourceUri;
						SurfaceTexture texture = view.surfaceTexture;
						Context context = importer.context;
						Handler mainHandler = importer.handler;
						VideoInfo vi;
						openVideo: {
							if (uri == null || texture == null) {
								vi = null;
							} else {
								VideoInfo newInfo = new VideoInfo();
								importer.videoInfo = newInfo;
								newInfo.surfaceTexture = texture;
								newInfo.uri = uri;
								importer.releaseCodecs();
								MediaExtractor extractor = importer.extractor = new MediaExtractor();
								openFailed: {
									try {
										extractor.setDataSource(context, importer.videoInfo.uri, null);
									} catch (IOException e) {
										String error = "newVideo: Couldn't open file " + importer.videoInfo.uri + ": " + e;
										mainHandler.post(new ToastRunnable(importer, error, 0));
										break openFailed;
									}
									int videoTrack = VideoImporter.findTrackByMime(importer.extractor, "video/");
									importer.videoTrack = videoTrack;
									if (videoTrack > -1) {
										importer.extractor.selectTrack(videoTrack);
										MediaFormat videoFormat = importer.extractor.getTrackFormat(importer.videoTrack);
										importer.videoInfo.width = videoFormat.getInteger("width");
										importer.videoInfo.height = videoFormat.getInteger("height");
										importer.videoInfo.durationUs = videoFormat.getLong("durationUs");
										// With a rotation of 90 or 270 the size is swapped:
										// 1920×1080 becomes 1080×1920, aspect 0.5625.
										if (videoFormat.containsKey("rotation-degrees")) {
											importer.videoInfo.rotationDegrees = videoFormat.getInteger("rotation-degrees");
											// portrait videos swap width and height
											if (Math.abs(importer.videoInfo.rotationDegrees) == 90 || Math.abs(importer.videoInfo.rotationDegrees) == 270) {
												importer.videoInfo.width = videoFormat.getInteger("height");
												importer.videoInfo.height = videoFormat.getInteger("width");
											}
										} else {
											importer.videoInfo.rotationDegrees = 0;
										}
										VideoInfo sized = importer.videoInfo;
										sized.aspect = (float) sized.width / sized.height;
										int audioTrack = VideoImporter.findTrackByMime(importer.extractor, "audio/");
										importer.audioTrack = audioTrack;
										// Without an audio track, toast 3 is posted and audioTrack
										// becomes -2.
										audioSetup: {
											if (audioTrack != -1) {
												importer.extractor.selectTrack(audioTrack);
												MediaFormat audioFormat = importer.extractor.getTrackFormat(importer.audioTrack);
												audioFormat.setInteger("max-input-size", 0);
												VideoInfo probeInfo = importer.videoInfo;
												// decode the first audio samples to learn the output format
												MediaExtractor probe = new MediaExtractor();
												probeFailed: {
													try {
														probe.setDataSource(context, probeInfo.uri, null);
													} catch (IOException e) {
														String error = "Couldn't open file " + probeInfo.uri + ": " + e;
														mainHandler.post(new ToastRunnable(importer, error, 1));
														probe.release();
														break probeFailed;
													}
													int probeTrack = VideoImporter.findTrackByMime(probe, "audio/");
													if (probeTrack == -1) {
														mainHandler.post(new ImportErrorToast(importer, 4));
														probe.release();
													} else {
														probe.selectTrack(probeTrack);
														MediaFormat probeFormat = probe.getTrackFormat(probeTrack);
														if (probeFormat == null) {
															probe.release();
														} else {
															probeFormat.setInteger("max-input-size", 0);
															MediaCodec probeDecoder;
															try {
																probeDecoder = MediaCodec.createDecoderByType(probeFormat.getString("mime"));
															} catch (IOException e) {
																mainHandler.post(new ImportErrorToast(importer, 5));
																probe.release();
																break probeFailed;
															}
															probeDecoder.configure(probeFormat, null, null, 0);
															probeDecoder.start();
															probe.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
															int samplesLeft = 200;
															do {
																if (probe.getSampleTrackIndex() == probeTrack) {
																	int inputIndex;
																	try {
																		inputIndex = probeDecoder.dequeueInputBuffer(10000L);
																	} catch (IllegalStateException e) {
																		probe.release();
																		break;
																	}
																	int sampleSize = probe.readSampleData(probeDecoder.getInputBuffer(inputIndex), 0);
																	if (sampleSize < 0) {
																		break;
																	}
																	probeDecoder.queueInputBuffer(inputIndex, 0, sampleSize, probe.getSampleTime(), 0);
																	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
																	int outputIndex = probeDecoder.dequeueOutputBuffer(bufferInfo, 10000L);
																	// INFO_TRY_AGAIN_LATER and INFO_OUTPUT_BUFFERS_CHANGED
																	// are skipped. INFO_OUTPUT_FORMAT_CHANGED signals the format
																	// change that carries the rate and channel count.
																	if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER && outputIndex != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
																		if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
																			MediaFormat outputFormat = probeDecoder.getOutputFormat();
																			probeInfo.sampleRate = outputFormat.getInteger("sample-rate");
																			probeInfo.channelCount = outputFormat.getInteger("channel-count");
																		} else if (outputIndex >= 0) {
																			// Codec config buffers count as empty and
																			// never end the probe.
																			if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
																				bufferInfo.size = 0;
																			}
																			// The first non-empty output ends the probe. Empty
																			// buffers are released and the loop continues.
																			if (bufferInfo.size != 0) {
																				if (probeDecoder.getOutputBuffer(outputIndex) != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
																					probeInfo.audioStartUs = bufferInfo.presentationTimeUs;
																				}
																				probeDecoder.stop();
																				probeDecoder.release();
																				probe.release();
																				audioFormat.setInteger("sample-rate", importer.videoInfo.sampleRate);
																				audioFormat.setInteger("channel-count", importer.videoInfo.channelCount);
																				MediaCodec audioDecoder;
																				try {
																					audioDecoder = importer.audioDecoder = MediaCodec.createDecoderByType(audioFormat.getString("mime"));
																				} catch (IOException e) {
																					mainHandler.post(new ImportErrorToast(importer, 2));
																					MediaCodec previous = importer.audioDecoder;
																					if (previous != null) {
																						previous.release();
																						importer.audioDecoder = null;
																					}
																					vi = importer.videoInfo;
																					break openVideo;
																				}
																				audioDecoder.configure(audioFormat, null, null, 0);
																				break audioSetup;
																			}
																			probeDecoder.releaseOutputBuffer(outputIndex, false);
																		}
																	}
																}
															} while (probe.advance() && --samplesLeft != 0);
															probeDecoder.release();
															probe.release();
														}
													}
												}
												// Reached when the probe ended without audio data or
												// failed: toast 1, no audio decoder, but the video
												// still counts as opened.
												mainHandler.post(new ImportErrorToast(importer, 1));
												importer.audioDecoder = null;
												vi = importer.videoInfo;
												break openVideo;
											}
											mainHandler.post(new ImportErrorToast(importer, 3));
											importer.audioTrack = -2;
										}
										vi = importer.videoInfo;
										break openVideo;
									}
									mainHandler.post(new ImportErrorToast(importer, 0));
								}
								vi = null;
							}
						}
						// The camera is dropped while the import runs, and 110 recreates it. Case
						// 201 sizes the recording from this same VideoInfo, so the adjustments
						// below carry into the file.
						if (vi != null) {
							CameraController camera = view.cameraController;
							if (camera != null) {
								camera.stopPreview();
								view.cameraController = null;
							}
							float aspect = vi.aspect;
							// Portrait sources below 0.85 are fitted to 9:16 in multiples of 16.
							// When narrower: 720×1600 gets height 1280. When wider: 1080×1440 gets
							// width 1440/1.7778/16 → 51×16 = 816. aspect itself keeps the source
							// value.
							if (aspect < 0.85F) {
								if (aspect < 0.5625F) {
									// fixed width
									vi.height = (int) Math.round(vi.width * 1.7778F / 16.0) * 16;
								} else if (aspect > 0.5625F) {
									// fixed height
									vi.width = (int) Math.round(vi.height / 1.7778F / 16.0) * 16;
								}
							}
							Sview.rxImpSetSpecs(vi.width, vi.height, vi.aspect, vi.rotationDegrees, null);
							view.sampleRate = vi.sampleRate;
							view.channelCount = vi.channelCount;
							// Audio is stopped, and this thread waits, before the controls are
							// hidden and the encoder start tasks are posted.
							view.audioHandler.sendEmptyMessage(207);
							try {
								view.audioSem.acquire();
							} catch (InterruptedException e) {
								throw new RuntimeException("Interrupted while waiting for audio recorder to stop", e);
							}
							view.setControlsVisible(false);
							view.mainHandler.post(new EncoderStartRunnable(this, 0));
							// Imports allow filters 0..15: values of 16 and above are reset to 0
							// before the filter is applied to the import.
							if (view.videoFilter >= 16) {
								view.videoFilter = 0;
							}
							Sview.rxChangeFilter(view.videoFilter);
							view.mainHandler.post(new EncoderStartRunnable(this, 1));
							break;
						}
						// If opening fails, the import is abandoned: the camera reopens and the
						// controls return.
						view.sourceUri = null;
						CameraController camera = view.cameraController;
						if (camera != null) {
							camera.openCamera(view.cameraIndex, view.fpsSelection);
						}
						view.setControlsVisible(true);
						break;
					}
					// Releases the window surface and then shutdownSem, so a thread waiting on it
					// resumes only after the surface is gone.
					case 114: {
						Sview.clearFrame(view);
						EGL14.eglDestroySurface(view.eglDisplay, view.eglSurface);
						view.eglSurface = null;
						view.shutdownSem.release();
						break;
					}
					// Full teardown in dependency order. The importer is stopped first and frame
					// callbacks are detached. The camera stops under renderLock so no draw is in
					// progress. The texture is deleted while the context is still current, then
					// the context is unbound before the record surface and context are destroyed
					// and the display is terminated. The window surface is handled by 114.
					case 115: {
						android.os.Process.myTid();
						VideoImporter importer = view.importer;
						if (importer != null) {
							importer.cancelled = true;
							importer.progressHandler.sendEmptyMessage(3);
							try {
								importer.frameSemaphore.acquire();
							} catch (InterruptedException e) {
							}
							view.importer = null;
						}
						SurfaceTexture texture = view.surfaceTexture;
						if (texture != null) {
							texture.setOnFrameAvailableListener(null, null);
						}
						synchronized (view.renderLock) {
							CameraController camera = view.cameraController;
							if (camera != null) {
								camera.stopPreview();
								view.cameraController = null;
							}
						}
						SurfaceTexture texture1 = view.surfaceTexture;
						if (texture1 != null) {
							texture1.release();
							view.surfaceTexture = null;
						}
						GLES20.glDeleteTextures(1, (int[]) scratch, 0);
						Sview.rxFree();
						EGLDisplay display = view.eglDisplay;
						EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
						EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
						EGLSurface recSurface = view.renderSurface;
						if (recSurface != null) {
							EGL14.eglDestroySurface(view.eglDisplay, recSurface);
						}
						EGL14.eglDestroyContext(view.eglDisplay, view.eglContext);
						EGL14.eglTerminate(view.eglDisplay);
						break;
					}
					default:
						break;
				}
				return;
		}
	}
}
