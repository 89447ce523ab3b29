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
	public final int mode;
	public final Sview view;
	// mode 0: timestamp of the current recording, mode 1: the camera texture id
	public Serializable scratch;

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

	private final void dispatch(Message msg) {
		switch (msg.what) {
			case 200: {
				updateOutputName();
				try {
					// The latch must be released twice: once when GL setup is done, and again when
					// the audio loop has handled the 207 request.
					view.mAudioLoopReadyLatch.acquire();
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted while waiting on GL to init", e);
				}
				view.mAudioHandler.sendEmptyMessage(207);
				try {
					view.mAudioLoopReadyLatch.acquire();
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted while waiting for audio recorder to stop", e);
				}
				view.mMainHandler.post(new RecorderUiTask(this, 0));
				view.hasFreeSpace();
				if (view.mImportUri != null) {
					view.mRenderHandler.sendEmptyMessage(111);
				}
				break;
			}
			case 201: {
				File file = new File(view.mOutputName);
				int capBitrate;
				boolean isCfr;
				if (view.mImportUri != null) {
					int[] size = view.mRecordSize;
					VideoInfo info = view.vi.videoInfo;
					int width = size[0] = info.width;
					int height = size[1] = info.height;
					boolean wide = view.mWide;
					if (!wide && info.aspect > 1.35F) {
						// Non-wide mode narrows a wide source to 4:3 at its own height, as a
						// multiple of 16. Example: height 1080 gives 1080 * 1.3333 / 16 = 89.998,
						// rounded to 90, so 1440.
						size[0] = Math.round(height * 1.3333F / 16.0F) * 16;
					} else if (wide) {
						float aspect = info.aspect;
						if (aspect > 1.08F && aspect < 1.35F) {
							// Wide mode stretches a near-4:3 source to 16:9 at its own width-based
							// value. Example: 1440x1080 gives 1440 * 1.3333 / 16 = 119.997,
							// rounded to 120, so 1920x1080.
							size[0] = Math.round(width * 1.3333F / 16.0F) * 16;
						}
					}
					// For imported video the bitrate cap goes by the short side: 6 MiB/s below
					// 720, 12 MiB/s from 720 to 1088, and 16 MiB/s above 1088. Portrait sources
					// (aspect below 0.85) are judged by width, the rest by height.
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
					int[] size = view.mRecordSize;
					if (!view.mWide) {
						if (!view.mFse) {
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
					} else if (!view.mFse) {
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
					// Live recording uses a fixed cap of 8960 KiB/s, which is 9,175,040 bits per
					// second.
					capBitrate = 8192 * 1024 + 768 * 1024;
					isCfr = false;
				}
				// Any failure leaves this block and reaches the error path below. A successful
				// start returns from inside it.
				startFailed: {
					try {
						int[] size = view.mRecordSize;
						view.mStoreRecorder = new TextureMovieEncoder(size[0], size[1], capBitrate, isCfr, file,
								view.mAudioEncoder);
					} catch (IOException e) {
						e.toString();
						break startFailed;
					}
					MediaCodec encoder = view.mAudioEncoder;
					if (encoder != null) {
						view.primeEncoder(encoder, new byte[2048]);
					}
					EncoderSurface input = TextureMovieEncoder.inputSurface;
					if (input != null) {
						view.mRecSurface = input.surface;
					}
					view.mRenderHandler.sendEmptyMessage(101);
					try {
						// Blocks until the render thread has built the EGL surface for the encoder
						// input. Case 101 releases this latch on every path, including when there
						// is no input surface, so the wait cannot hang.
						view.mRecorderReadyLatch.acquire();
					} catch (InterruptedException e) {
						e.toString();
						break startFailed;
					}
					// The frame and pause counters are reset before audio is started, so the first
					// audio and video samples share a clean timeline.
					view.mFrameNum = 0L;
					view.mPendingTs = Long.MIN_VALUE;
					view.mTargetFrame = -1L;
					view.mPaused = false;
					view.mPausedTime = 0L;
					view.mAudioHandler.sendEmptyMessage(205);
					return;
				}
				view.mMainHandler.post(new TaskRunnable(view, 2, "Couldn't create video file!"));
				view.mRecording = true;
				view.mMainHandler.post(new RecorderUiTask(this, 1));
				return;
			}
			case 202:
				if (view.mRecording) {
					if (view.mPaused) {
						break;
					}
					long frameNum = view.mFrameNum;
					// check the free space once every 60 frames
					if (frameNum % 60L == 0L && frameNum > 0L && !view.hasFreeSpace()) {
						view.mMainHandler.post(new RecorderUiTask(this, 2));
						return;
					}
					TextureMovieEncoder recorder = view.mStoreRecorder;
					if (recorder != null) {
						recorder.frameAvailable();
					}
					if (view.mStartTimeTs == 0L) {
						view.mStartTimeTs = System.nanoTime();
					}
					System.nanoTime();
					view.mFrameNum += 1L;
					return;
				}
				break;
			case 203: {
				view.mAudioHandler.sendEmptyMessage(206);
				try {
					view.mAudioLoopReadyLatch.acquire();
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted while waiting for audio recorder to stop", e);
				}
				// Frame requests still queued are dropped only after the audio side has confirmed
				// its stop, so no video frame reaches the encoder after its stop request below.
				removeMessages(202);
				TextureMovieEncoder recorder = view.mStoreRecorder;
				if (recorder != null) {
					recorder.handler.sendMessage(recorder.handler.obtainMessage(1));
					// wait for the encoder to finish writing
					while (true) {
						TextureMovieEncoder current = view.mStoreRecorder;
						boolean recording;
						synchronized (current.recorderLock) {
							recording = current.recording;
						}
						if (!recording) {
							break;
						}
						try {
							Thread.sleep(250L, 0);
						} catch (InterruptedException e) {
						}
					}
					view.scanFile(view.mOutputName);
					view.mStoreRecorder = null;
				}
				VideoImporter importer = view.vi;
				if (importer != null) {
					importer.cancelled = true;
					importer.decodeHandler.sendEmptyMessage(3);
					try {
						importer.frameAvailableSemaphore.acquire();
					} catch (InterruptedException e) {
					}
					view.vi = null;
				}
				if (view.mImportUri != null) {
					view.mImportUri = null;
					view.mRenderHandler.sendEmptyMessage(103);
				}
				view.mAudioHandler.sendEmptyMessage(207);
				try {
					view.mAudioLoopReadyLatch.acquire();
				} catch (InterruptedException e) {
					throw new RuntimeException("Interrupted while waiting for audio recorder to stop", e);
				}
				// A fresh name is made right after stopping, so the next recording never reuses
				// the finished file's name.
				updateOutputName();
				view.mStartTimeTs = 0L;
				view.refreshControls(true);
				return;
			}
			default:
				break;
		}
	}

	public void updateOutputName() {
		// The trailing "00" is literal text, not a pattern field, so two names made within the
		// same second are identical. In mode 0, scratch holds this timestamp string.
		scratch = new SimpleDateFormat("yyyyMMdd_HHmmss00", Locale.US).format(new Date());
		view.mOutputName = view.mFileRoot.getPath() + File.separator + "VHS_" + (String) scratch + ".MP4";
	}

	@Override
	public final void handleMessage(Message msg) {
		// Mode 0 handles the recording messages. Every other mode handles the render-thread
		// messages below, which expect scratch to be the int[1] that only mode 1 allocates.
		switch (mode) {
			case 0:
				dispatch(msg);
				return;
			default:
				switch (msg.what) {
					case 100: {
						if (view.mPreviewSurface == null) {
							throw new RuntimeException("GL Error: Surface is null");
						}
						int[] eglVersion = new int[2];
						int[] surfaceSize = new int[2];
						int[] numConfigs = new int[1];
						// RGBA8888, OpenGL ES 2, recordable (12610)
						int[] configAttribs = {12324, 8, 12323, 8, 12322, 8, 12321, 8, 12352, 4, 12610, 1, 12344};
						// Requests an OpenGL ES 2 context. Each attribute list ends with EGL_NONE.
						int[] contextAttribs = {12440, 2, 12344};
						int[] surfaceAttribs = {12344};
						view.mEglDisplay = EGL14.eglGetDisplay(0);
						EGLDisplay display = view.mEglDisplay;
						if (display == EGL14.EGL_NO_DISPLAY) {
							throw new RuntimeException("EGL Error: Unable to get EGL14 display");
						}
						// On success, the EGL major and minor versions land in eglVersion[0] and
						// eglVersion[1].
						if (!EGL14.eglInitialize(display, eglVersion, 0, eglVersion, 1)) {
							view.mEglDisplay = null;
							throw new RuntimeException("EGL Error: Unable to initialize EGL14");
						}
						EGLConfig[] configs = view.mEglConfigs;
						if (!EGL14.eglChooseConfig(view.mEglDisplay, configAttribs, 0, configs, 0, configs.length,
								numConfigs, 0)) {
							throw new RuntimeException("EGL Error: Couldn't find configuration for EGL surface");
						}
						view.mEglContext = EGL14.eglCreateContext(view.mEglDisplay, view.mEglConfigs[0],
								EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
						view.mEglSurface = EGL14.eglCreateWindowSurface(view.mEglDisplay, view.mEglConfigs[0],
								view.mPreviewSurface, surfaceAttribs, 0);
						EGLSurface eglSurface = view.mEglSurface;
						if (eglSurface == null) {
							throw new RuntimeException("EGL Error: The preview EGLSurface was null");
						}
						// The context must be current on this thread before glGenTextures, or no
						// texture name is produced for the SurfaceTexture.
						EGL14.eglMakeCurrent(view.mEglDisplay, eglSurface, eglSurface, view.mEglContext);
						EGL14.eglQuerySurface(view.mEglDisplay, view.mEglSurface, EGL14.EGL_WIDTH, surfaceSize, 0);
						EGL14.eglQuerySurface(view.mEglDisplay, view.mEglSurface, EGL14.EGL_HEIGHT, surfaceSize, 1);
						GLES20.glGenTextures(1, (int[]) scratch, 0);
						try {
							view.mSurfaceTexture = new SurfaceTexture(((int[]) scratch)[0], false);
						} catch (Surface.OutOfResourcesException e) {
							e.toString();
							break;
						}
						FrameAvailableListener listener = new FrameAvailableListener(this);
						// Frame callbacks are delivered on the render handler's looper, not on the
						// thread that made the texture.
						view.mSurfaceTexture.setOnFrameAvailableListener(listener, view.mRenderHandler);
						Sview.setupCamera(view, view.mSurfaceTexture);
						if (view.mCamera == null) {
							Log.e("Sview", "Couldn't initialize the camera");
						}
						int result = Sview.checkInstall(view.mExceptionHandler, view.mActivity);
						// A non-zero install check shows a dialog that cannot be dismissed except
						// through Quit. Setup stops here, before the renderer is initialized.
						if (result != 0) {
							VhsCam activity = view.mActivity;
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							String message;
							if (result == -102)
								message = "Error launching app.\nPlease reinstall it from Google Play.";
							else message = "This app cannot continue.\nPlease reinstall it from Google Play.";
							builder.setTitle("Error");
							builder.setMessage(message + "\n[" + result + ", " + view.mErrorDetail + "]");
							builder.setCancelable(false);
							builder.setNegativeButton("Quit", new DialogClickListener(1, view));
							builder.create().show();
							break;
						}

						view.prepareRenderer();

						int iret;
						if (view.mCamera != null) iret = Sview.initRenderer(surfaceSize[0], surfaceSize[1], 1.0F, ((int[]) scratch)[0], view.mFse);
						else iret = Sview.initRenderer(surfaceSize[0], surfaceSize[1], 1.0F, ((int[]) scratch)[0], view.mFse);
						// If the renderer fails, the preview is stopped and the error code is
						// passed to the main thread. The record handler never receives 200.
						if (iret != 0) {
							CameraController camera = view.mCamera;
							if (camera != null) {
								camera.stopPreview();
							}
							view.mMainHandler.post(new androidx.emoji2.text.j_2(view, iret, 1));
							break;
						}
						boolean inited;
						if (view.mImportUri == null) {
							CameraController camera = view.mCamera;
							inited = camera != null ? camera.openCamera(view.mCamIndex, view.doAF) : false;
						} else {
							Object buffer = view.textureBuffer;
							Sview self = view.mSelf;
							VhsCam activity = view.mActivity;
							VideoImporter importer = new VideoImporter();
							importer.context = null;
							importer.mainHandler = null;
							importer.cancelled = false;
							importer.decodeThread = null;
							importer.decodeHandler = null;
							importer.view = null;
							importer.signal = new SignalLatch();
							importer.pendingSample = null;
							importer.textureBuffer = null;
							importer.paused = false;
							importer.frameAvailableSemaphore = new Semaphore(0);
							importer.sampleQueue = new ArrayList<>();
							importer.context = activity;
							importer.textureBuffer = buffer;
							importer.view = self;
							importer.mainHandler = new Handler(Looper.getMainLooper());
							HandlerThread thread = new HandlerThread("decodeThread");
							importer.decodeThread = thread;
							thread.start();
							// HandlerThread.getLooper blocks until the thread's looper exists, so
							// the decode handler is safe to create right after start.
							importer.decodeHandler = new DecodeHandler(importer, thread.getLooper(), 2);
							view.vi = importer;
							inited = true;
						}
						if (!view.doHax) {
							SharedPreferences prefs0 = PreferenceManager.getDefaultSharedPreferences(view.mActivity);
							if (prefs0 != null) {
								SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
								Calendar cal = new GregorianCalendar();
								sdf.setTimeZone(cal.getTimeZone());
								// The date shown is today unless spoof_date is on. When it is on,
								// a non-empty fake_date (MM/dd/yyyy) takes over. Calendar.MONTH is
								// zero-based and is passed on as such.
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
								if (view.mCamera != null) {
									int width = view.mCamera.getPreviewSize(view.mCamIndex).getWidth();
									int height = view.mCamera.getPreviewSize(view.mCamIndex).getHeight();
									dim = new Size(width, height);
									aspect = view.mCamera.getAspectRatio(view.mCamIndex);
									devrot = view.mCamera.getSensorOrientation(view.mCamIndex);
									CameraController camera = view.mCamera;
									int current = camera.currentIndex;
									Range fpsRange = null;
									if (current != -1) {
										CameraInfo info = camera.cameras[current];
										int fpsIndex = info.fpsIndex;
										if (fpsIndex >= 0) {
											fpsRange = info.fpsRanges[fpsIndex];
										}
									}
									// The frame rate is the upper bound of the selected fps range.
									// It falls back to 30 with no camera or no selection.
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
								EditOverlay ol = view.mOverlay;
								ol.title = titleText;
								PointF touch = ol.touchTopLeft;
								float tx = touch.x;
								float ty = touch.y;
								float ts = ol.lastSwipe;
								String customSet = prefs0.getString("filter_custom_set", null);
								// The stored set must hold four comma-separated numbers. With
								// limit 4, any extra text stays in the fourth part and fails the
								// float parse.
								if (customSet != null) {
									String[] parts = customSet.split(",", 4);
									for (int i = 0; i < 4; i++) {
										fs[i] = Float.parseFloat(parts[i]);
									}
								}
								Sview.rxSetPrefs(sd, prefs0.getBoolean("spoof_date", false), titleText,
										prefs0.getBoolean("use_accel", true), prefs0.getBoolean("widescreen", false),
										prefs0.getBoolean("even_worse", true), view.mameJam,
										cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR),
										prefs0.getBoolean("disable_portrait", false), prefs0.getBoolean("font_cam", false),
										dim.getWidth(), dim.getHeight(), aspect, devrot,
										view.mActivity.getWindowManager().getDefaultDisplay().getRotation(), fps,
										prefs0.getBoolean("title_on", false), prefs0.getBoolean("clock_24hr", false),
										prefs0.getBoolean("slow_device", false), prefs0.getBoolean("osd_style", true),
										prefs0.getInt("titler_font", 0),
										Integer.parseInt(prefs0.getString("titler_color", "0")),
										prefs0.getBoolean("use_alt_titler_font", false), tx, ty, ts, fs,
										prefs0.getBoolean("i_hate_the_static", false));
								// Asks the render thread to size the effect now that the
								// preferences are set.
								if (view.mEglSurface != null && view.mRenderHandler != null) {
									view.mRenderHandler.sendEmptyMessage(102);
								}
							}
						}

						if (inited) {
							if (view.mCamIndex == 1) {
								// Drawing happens under renderLatch, the same lock that case 115
								// takes to stop the camera.
								synchronized (view.renderLatch) {
									view.drawFrame();
								}
							}
							String s = "";
							if (view.mCamera != null) {
								// collect the maximum frame rates of the first two cameras
								int i = 0;
								while (true) {
									CameraController camera = view.mCamera;
									int numCameras = camera.numCameras;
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
										} else if (camera.currentIndex < 0) {
											ranges = cameras[0].fpsRanges;
										} else {
											ranges = cameras[camera.currentIndex].fpsRanges;
										}
										for (int k = 0; k < ranges.length; k++) {
											// This brings rates reported in scaled units down to
											// frames per second. For example, 30000, 3000 and 300
											// all become 30.
											int j = (Integer) ranges[k].getUpper();
											if (j > 10000) j /= 1000;
											else if (j > 1000) j /= 100;
											else if (j > 100) j /= 10;
											s = s + j + ",";
										}
										if (s.length() > 0) s = s.substring(0, s.length() - 1);
										if (i + 1 < view.mCamera.numCameras) s = s + ":";
									}
									i++;
								}
								SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(view.mActivity).edit();
								// The stored format is a comma list per camera, with cameras
								// joined by ':'. Only the first two cameras are listed.
								edit.putString("fps_all_rates", s);
								edit.apply();
							}
						} else {
							view.showAlert("Oopsie!", "Can't open the camera. It may be in use by another app. If this keeps happening, try restarting your device.");
						}
						if (!view.doHax) view.mRecordHandler.sendEmptyMessage(200);
						break;
					}
					case 101: {
						// The latch is released on both paths, so the waiter in case 201 always
						// proceeds.
						if (view.mRecSurface == null) {
							view.mRecorderReadyLatch.release();
							break;
						}
						int[] surfaceAttribs = {12344};
						EGLSurface surface = view.mRecEglSurface;
						if (surface != null) {
							// Any earlier recording surface is destroyed first, so one recording
							// surface exists at a time.
							EGL14.eglDestroySurface(view.mEglDisplay, surface);
						}
						view.mRecEglSurface = EGL14.eglCreateWindowSurface(view.mEglDisplay, view.mEglConfigs[0],
								view.mRecSurface, surfaceAttribs, 0);
						view.mRecorderReadyLatch.release();
						break;
					}
					case 102: {
						EGLDisplay display = view.mEglDisplay;
						if (display != null) {
							EGLSurface surface = view.mEglSurface;
							if (surface == null) {
								break;
							}
							int[] s = new int[2];
							EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH, s, 0);
							EGL14.eglQuerySurface(view.mEglDisplay, view.mEglSurface, EGL14.EGL_HEIGHT, s, 1);

							float wref;
							float href;

							// Views wider than 1.35 get a height-fitted 4:3 area in non-wide mode.
							// Example: a 2400x1080 view gives 1440x1080. Otherwise the area is
							// width-fitted: a 1080-wide view gives 1080x810 at 4:3 or 1080x607 at
							// 16:9.
							if ((float) view.mEglSurfaceView.getWidth() / view.mEglSurfaceView.getHeight() > 1.35F) {
								if (!view.mWide) {
									wref = view.mEglSurfaceView.getHeight() * 1.3333F;
									href = view.mEglSurfaceView.getHeight();
								} else {
									wref = view.mEglSurfaceView.getWidth();
									href = view.mEglSurfaceView.getWidth() / 1.7778F;
								}
							} else if (!view.mWide) {
								wref = view.mEglSurfaceView.getWidth();
								href = view.mEglSurfaceView.getWidth() / 1.3333F;
							} else {
								wref = view.mEglSurfaceView.getWidth();
								href = view.mEglSurfaceView.getWidth() / 1.7778F;
							}

							view.mEffectSize = new Size((int) wref, (int) href);
							// Example: a width of 1080 gives 1080 / 1.7778 = 607.5, truncated to
							// 607, so 607x1080.
							view.mStatSize = new Size((int) (view.mEglSurfaceView.getWidth() / 1.7778F), view.mEglSurfaceView.getWidth());

							Sview.rxUpdateSize(s[0], s[1], 1.0F);
							if (view.mCamera == null) Sview.clearPreview(view);
						}
						break;
					}
					case 103: {
						PreferenceManager.getDefaultSharedPreferences(view.mActivity);
						CameraController camera = view.mCamera;
						if (camera != null) {
							int orientation = camera.getSensorOrientation(view.mCamIndex);
							Sview.rxImpCamReset(orientation, view.mCamera.getAspectRatio(view.mCamIndex), view.mWide);
							view.mCamera.openCamera(view.mCamIndex, view.doAF);
						}
						// Queued to run after this case, so resizing sees the reopened camera.
						sendEmptyMessage(102);
						break;
					}
					case 105: {
						String fn = new SimpleDateFormat("yyyyMMdd_HHmmss00").format(new Date());
						String title = view.mFileRoot.getPath() + File.separator + "VHS_" + fn + ".JPG";
						final String[] segs = view.mFileRoot.getPath().split(File.separator);
						final String tail = segs[segs.length - 1];
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							ContentResolver rslv = view.mActivity.getContentResolver();
							ContentValues cv = new ContentValues();
							cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "VHS_" + fn);
							cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
							cv.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
							// IS_PENDING hides the entry until the JPEG is written. It is cleared
							// below even if writing failed.
							cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
							// The image goes under DCIM, in a folder named after the last segment
							// of mFileRoot.
							cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + tail);
							Uri cu;
							try {
								cu = rslv.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv);
							} catch (RuntimeException e) {
								view.mFileRoot.getPath();
								e.toString();
								break;
							}
							// The pixel buffer is sized from mEffectSize, so case 102 must have
							// run before a still is taken.
							final int w = view.mEffectSize.getWidth(), h = view.mEffectSize.getHeight();
							int[] buf = new int[w * h];
							Sview.rxSaveStill(title, IntBuffer.wrap(buf));
							Bitmap b = Bitmap.createBitmap(buf, w, h, Bitmap.Config.ARGB_8888);

							try {
								OutputStream os = rslv.openOutputStream(cu);
								b.compress(Bitmap.CompressFormat.JPEG, 80, os);
								os.flush();
								os.close();
							} catch (FileNotFoundException ex) {
								ex.toString();
							} catch (IOException ex) {
								ex.toString();
							}

							cv.clear();
							cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
							rslv.update(cu, cv, null, null);
							break;
						}
						// Below Android Q, the native side writes the JPEG straight to the path,
						// and the file is then scanned.
						Sview.rxSaveStill(title, null);
						view.scanFile(title);
						break;
					}
					case 107: {
						view.mPaused = true;
						Sview.pv(true);
						// While paused, mPausedTime holds the frame at which the pause began. On
						// resume it becomes the frames spent paused: a pause from 300 to 420 gives
						// 120.
						view.mPausedTime = view.mTargetFrame;
						System.nanoTime();
						break;
					}
					case 108: {
						view.mPausedTime = view.mTargetFrame - view.mPausedTime;
						Sview.pv(false);
						view.mPaused = false;
						break;
					}
					case 109:
						if (view.mImportUri != null) {
							Sview.rxSetRecord(1, 1);
							view.mRecording = true;
							view.mImportTime = 0L;
							VideoImporter importer = view.vi;
							// Decoding starts only if case 111 stored a URI in the video info.
							if (importer.videoInfo.uri != null) {
								importer.decodeHandler.sendEmptyMessage(1);
							}
							break;
						}
						Sview.rxSetRecord(1, 0);
						break;
					case 110: {
						Sview.rxSetRecord(0, 0);
						view.mPaused = false;
						if (view.mImportUri != null) {
							VideoImporter importer = view.vi;
							importer.cancelled = true;
							// Waits until the decoder thread confirms it has stopped before the
							// camera is set up again on the same SurfaceTexture.
							importer.decodeHandler.sendEmptyMessage(2);
							try {
								importer.frameAvailableSemaphore.acquire();
							} catch (InterruptedException e) {
							}
							Sview.setupCamera(view, view.mSurfaceTexture);
							if (view.mCamera == null) {
								Log.e("Sview", "Couldn't initialize the camera!");
							}
							view.mSampleRate = Sview.defaultSampleRate(view);
							// After an import, audio goes back to the default rate and a single
							// channel.
							view.mChannelCount = 1;
						}
						view.mRecordHandler.sendEmptyMessage(203);
						break;
					}
					case 111: {
						VideoImporter importer = view.vi;
						Uri uri = view.mImportUri;
						SurfaceTexture texture = view.mSurfaceTexture;
						Context context = importer.context;
						Handler mainHandler = importer.mainHandler;
						VideoInfo vi;
						openVideo: {
							if (uri == null || texture == null) {
								vi = null;
							} else {
								VideoInfo newInfo = new VideoInfo();
								importer.videoInfo = newInfo;
								newInfo.surfaceTexture = texture;
								newInfo.uri = uri;
								importer.reset();
								MediaExtractor extractor = importer.extractor = new MediaExtractor();
								openFailed: {
									try {
										extractor.setDataSource(context, importer.videoInfo.uri, null);
									} catch (IOException e) {
										String error = "newVideo: Couldn't open file " + importer.videoInfo.uri + ": " + e;
										mainHandler.post(new ImportErrorTask(importer, error, 0));
										break openFailed;
									}
									int videoTrack = VideoImporter.findTrack(importer.extractor, "video/");
									importer.videoTrack = videoTrack;
									if (videoTrack > -1) {
										importer.extractor.selectTrack(videoTrack);
										MediaFormat videoFormat = importer.extractor.getTrackFormat(importer.videoTrack);
										importer.videoInfo.width = videoFormat.getInteger("width");
										importer.videoInfo.height = videoFormat.getInteger("height");
										videoFormat.getLong("durationUs");
										if (videoFormat.containsKey("rotation-degrees")) {
											importer.videoInfo.rotation = videoFormat.getInteger("rotation-degrees");
											// portrait videos swap width and height
											if (Math.abs(importer.videoInfo.rotation) == 90 || Math.abs(importer.videoInfo.rotation) == 270) {
												importer.videoInfo.width = videoFormat.getInteger("height");
												importer.videoInfo.height = videoFormat.getInteger("width");
											}
										} else {
											importer.videoInfo.rotation = 0;
										}
										VideoInfo sized = importer.videoInfo;
										sized.aspect = (float) sized.width / sized.height;
										int audioTrack = VideoImporter.findTrack(importer.extractor, "audio/");
										importer.audioTrack = audioTrack;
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
														mainHandler.post(new ImportErrorTask(importer, error, 1));
														probe.release();
														break probeFailed;
													}
													int probeTrack = VideoImporter.findTrack(probe, "audio/");
													if (probeTrack == -1) {
														mainHandler.post(new ImportStatusTask(importer, 4));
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
																mainHandler.post(new ImportStatusTask(importer, 5));
																probe.release();
																break probeFailed;
															}
															probeDecoder.configure(probeFormat, null, null, 0);
															probeDecoder.start();
															probe.seekTo(0L, 0);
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
																	// -1 and -3 (try again later, output buffers
																	// changed) are skipped. -2 signals the output format
																	// change that carries the rate and channel count.
																	if (outputIndex != -1 && outputIndex != -3) {
																		if (outputIndex == -2) {
																			MediaFormat outputFormat = probeDecoder.getOutputFormat();
																			probeInfo.sampleRate = outputFormat.getInteger("sample-rate");
																			probeInfo.channelCount = outputFormat.getInteger("channel-count");
																		} else if (outputIndex >= 0) {
																			// Codec config buffers (flag 2) count as empty and
																			// never end the probe.
																			if ((bufferInfo.flags & 2) != 0) {
																				bufferInfo.size = 0;
																			}
																			if (bufferInfo.size != 0) {
																				if (probeDecoder.getOutputBuffer(outputIndex) != null && (bufferInfo.flags & 2) == 0) {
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
																					mainHandler.post(new ImportStatusTask(importer, 2));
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
														}
													}
												}
												// Reached when the probe ended without real audio
												// output: the import continues without an audio
												// decoder.
												mainHandler.post(new ImportStatusTask(importer, 1));
												importer.audioDecoder = null;
												vi = importer.videoInfo;
												break openVideo;
											}
											mainHandler.post(new ImportStatusTask(importer, 3));
											// -2 marks a file that has no audio track, as distinct
											// from -1 before lookup.
											importer.audioTrack = -2;
										}
										vi = importer.videoInfo;
										break openVideo;
									}
									// No video track means the import fails and vi stays null.
									mainHandler.post(new ImportStatusTask(importer, 0));
								}
								vi = null;
							}
						}
						if (vi != null) {
							CameraController camera = view.mCamera;
							if (camera != null) {
								camera.stopPreview();
								view.mCamera = null;
							}
							float aspect = vi.aspect;
							if (aspect < 0.85F) {
								if (aspect < 0.5625F) {
									// fixed width
									vi.height = (int) Math.round(vi.width * 1.7778F / 16.0) * 16;
								} else if (aspect > 0.5625F) {
									// fixed height
									vi.width = (int) Math.round(vi.height / 1.7778F / 16.0) * 16;
								}
							}
							Sview.rxImpSetSpecs(vi.width, vi.height, vi.aspect, vi.rotation, null);
							view.mSampleRate = vi.sampleRate;
							view.mChannelCount = vi.channelCount;
							view.mAudioHandler.sendEmptyMessage(207);
							try {
								view.mAudioLoopReadyLatch.acquire();
							} catch (InterruptedException e) {
								throw new RuntimeException("Interrupted while waiting for audio recorder to stop", e);
							}
							view.refreshControls(false);
							view.mMainHandler.post(new ImportUiTask(this, 0));
							// Filter values of 15 and above are reset to 0 before the filter is
							// applied to the import.
							if (view.mameJam >= 15) {
								view.mameJam = 0;
							}
							Sview.rxChangeFilter(view.mameJam);
							view.mMainHandler.post(new ImportUiTask(this, 1));
							break;
						}
						// On failure the import is dropped and the camera preview comes back.
						view.mImportUri = null;
						CameraController camera = view.mCamera;
						if (camera != null) {
							camera.openCamera(view.mCamIndex, view.doAF);
						}
						view.refreshControls(true);
						break;
					}
					case 114: {
						Sview.clearPreview(view);
						EGL14.eglDestroySurface(view.mEglDisplay, view.mEglSurface);
						view.mEglSurface = null;
						// Releases whoever waits for the preview surface to be gone.
						view.mGlSurfaceWatchdogLatch.release();
						break;
					}
					case 115: {
						android.os.Process.myTid();
						VideoImporter importer = view.vi;
						if (importer != null) {
							importer.cancelled = true;
							importer.decodeHandler.sendEmptyMessage(3);
							try {
								importer.frameAvailableSemaphore.acquire();
							} catch (InterruptedException e) {
							}
							view.vi = null;
						}
						SurfaceTexture texture = view.mSurfaceTexture;
						if (texture != null) {
							// The listener is detached first, so no frame callback arrives while
							// the camera and texture are torn down.
							texture.setOnFrameAvailableListener(null, null);
						}
						synchronized (view.renderLatch) {
							CameraController camera = view.mCamera;
							if (camera != null) {
								camera.stopPreview();
								view.mCamera = null;
							}
						}
						SurfaceTexture texture1 = view.mSurfaceTexture;
						if (texture1 != null) {
							texture1.release();
							view.mSurfaceTexture = null;
						}
						// The texture is deleted and native state freed while the context is still
						// current. Only then is the context unbound and destroyed.
						GLES20.glDeleteTextures(1, (int[]) scratch, 0);
						Sview.rxFree();
						EGLDisplay display = view.mEglDisplay;
						EGLSurface noSurface = EGL14.EGL_NO_SURFACE;
						EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT);
						EGLSurface recSurface = view.mRecEglSurface;
						if (recSurface != null) {
							EGL14.eglDestroySurface(view.mEglDisplay, recSurface);
						}
						EGL14.eglDestroyContext(view.mEglDisplay, view.mEglContext);
						EGL14.eglTerminate(view.mEglDisplay);
						break;
					}
					default:
						break;
				}
				return;
		}
	}
}
