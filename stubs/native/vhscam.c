/* Stand-in for the app's native renderer library "vhscam" (com.evlenex.vhscommon.Sview's natives).
 *
 * It draws nothing: it only keeps the settings the Java side sets and reads back (date, titler,
 * OSD style, font, text scale, filter, custom filter set, sizes), returns 0 from the renderer
 * init i() (non-zero for a surface with no size), fills rxSaveStill's buffer with a plain frame, and gives a short reason in rxGetErr.
 * p() stands in for the app's install check: it ALWAYS refuses (non-zero); nothing passes it.
 * Called from the main, render, encode, audio and decode threads: all state is under one mutex.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define FN(name) Java_com_evlenex_vhscommon_Sview_##name
#define NSTATE 16

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int state[NSTATE];      /* 1 show date, 2 title on, 3 portrait, 5 editing, 6 OSD style, 7 titler font */
static float textScale = 1.0f; /* committed titler scale (float setting 1) */
static float liveScale = 1.0f; /* scale while a pinch is in progress */
static float filtSet[4];       /* custom filter set (filter 4) */
static int filter, disablePortrait, sizeW, sizeH;
static char title[256];
static const char *err = "";

#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

/* the install check: always refuses */
JNIEXPORT jint JNICALL FN(p)(JNIEnv *e, jclass c, jobject extra, jobject ctx) {
    LOCK; err = "install check not passed"; UNLOCK;
    return -1;
}

JNIEXPORT jstring JNICALL FN(rxGetErr)(JNIEnv *e, jclass c) {
    const char *s;
    LOCK; s = err; UNLOCK;
    return (*e)->NewStringUTF(e, s);
}

JNIEXPORT jint JNICALL FN(i)(JNIEnv *e, jclass c, jint w, jint h, jfloat scale, jint tex, jboolean slow) {
    if (w <= 0 || h <= 0) {
        LOCK; err = "surface has no size"; UNLOCK;
        return -2;
    }
    LOCK; sizeW = w; sizeH = h; err = ""; UNLOCK;
    return 0;
}

JNIEXPORT jint JNICALL FN(rxUpdateSize)(JNIEnv *e, jclass c, jint w, jint h, jfloat scale) {
    LOCK; sizeW = w; sizeH = h; state[3] = !disablePortrait && h > w; UNLOCK;
    return 0;
}

JNIEXPORT void JNICALL FN(rxSetPrefs)(JNIEnv *e, jclass c, jboolean showDate, jboolean spoofDate,
        jstring ttl, jboolean accel, jboolean wide, jboolean worse, jint filt, jint day, jint month,
        jint year, jboolean noPortrait, jboolean fontCam, jint prevW, jint prevH, jfloat aspect,
        jint sensorOr, jint rotation, jint fps, jboolean titleOn, jboolean clock24, jboolean slow,
        jboolean osdStyle, jint titlerFont, jint titlerColor, jboolean altFont, jfloat tx, jfloat ty,
        jfloat ts, jfloatArray fs, jboolean staticOff) {
    const char *t = ttl ? (*e)->GetStringUTFChars(e, ttl, NULL) : NULL;
    float f[4] = {0, 0, 0, 0};
    if (fs && (*e)->GetArrayLength(e, fs) >= 4) (*e)->GetFloatArrayRegion(e, fs, 0, 4, f);
    LOCK;
    state[1] = showDate; state[2] = titleOn; state[6] = osdStyle; state[7] = titlerFont;
    disablePortrait = noPortrait;
    if (noPortrait) state[3] = 0;
    filter = filt;
    if (ts > 0) textScale = liveScale = ts;
    memcpy(filtSet, f, sizeof f);
    if (t) { strncpy(title, t, sizeof title - 1); title[sizeof title - 1] = 0; }
    UNLOCK;
    if (t) (*e)->ReleaseStringUTFChars(e, ttl, t);
}

JNIEXPORT jboolean JNICALL FN(rxSetSettingState)(JNIEnv *e, jclass c, jint m, jint v) {
    if (m < 0 || m >= NSTATE) return JNI_FALSE;
    LOCK; state[m] = v; UNLOCK;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(rxGetSettingState)(JNIEnv *e, jclass c, jint m) {
    int v;
    if (m < 0 || m >= NSTATE) return JNI_FALSE;
    LOCK; v = state[m]; UNLOCK;
    return v != 0;
}

JNIEXPORT jint JNICALL FN(rxGetSettingStateInt)(JNIEnv *e, jclass c, jint m) {
    int v;
    if (m < 0 || m >= NSTATE) return 0;
    LOCK; v = state[m]; UNLOCK;
    return v;
}

JNIEXPORT jfloat JNICALL FN(rxGetSettingStateFloat)(JNIEnv *e, jclass c, jint m) {
    float v;
    LOCK; v = m == 1 ? textScale : 0.0f; UNLOCK;
    return v;
}

JNIEXPORT jfloatArray JNICALL FN(rxGetFiltSetting)(JNIEnv *e, jclass c, jint f) {
    float v[4];
    jfloatArray a = (*e)->NewFloatArray(e, 4);
    if (!a) return NULL;
    LOCK; memcpy(v, filtSet, sizeof v); UNLOCK;
    (*e)->SetFloatArrayRegion(e, a, 0, 4, v);
    return a;
}

JNIEXPORT void JNICALL FN(rxToggleTitler)(JNIEnv *e, jclass c, jint mode) {
    LOCK; if (mode == 0) state[2] = !state[2]; UNLOCK;
}

JNIEXPORT void JNICALL FN(rxToggleDate)(JNIEnv *e, jclass c) { LOCK; state[1] = !state[1]; UNLOCK; }
JNIEXPORT void JNICALL FN(rxCycleOsd)(JNIEnv *e, jclass c) { LOCK; state[6] = !state[6]; UNLOCK; }
JNIEXPORT void JNICALL FN(rxChangeFont)(JNIEnv *e, jclass c) { LOCK; state[7] = (state[7] + 1) % 3; UNLOCK; }
JNIEXPORT void JNICALL FN(rxChangeFilter)(JNIEnv *e, jclass c, jint f) { LOCK; filter = f; UNLOCK; }

/* during a pinch the Java side passes the factor since the pinch began; (0, true) ends it */
JNIEXPORT void JNICALL FN(rxScaleText)(JNIEnv *e, jclass c, jfloat s, jboolean done) {
    LOCK;
    if (done) textScale = liveScale;
    else liveScale = textScale * s;
    UNLOCK;
}

JNIEXPORT void JNICALL FN(rxUpdateTitle)(JNIEnv *e, jclass c, jstring ttl) {
    const char *t;
    if (!ttl) return;
    t = (*e)->GetStringUTFChars(e, ttl, NULL);
    if (!t) return;
    LOCK; strncpy(title, t, sizeof title - 1); title[sizeof title - 1] = 0; UNLOCK;
    (*e)->ReleaseStringUTFChars(e, ttl, t);
}

/* fills the caller's buffer (w x h ints, top-down ARGB) with a plain frame; no file is written */
JNIEXPORT void JNICALL FN(rxSaveStill)(JNIEnv *e, jclass c, jstring path, jobject buf) {
    jclass bc;
    jint cap, off = 0, k;
    jintArray arr = NULL;
    jint *px;
    if (!buf) return;
    bc = (*e)->GetObjectClass(e, buf);
    cap = (*e)->CallIntMethod(e, buf, (*e)->GetMethodID(e, bc, "capacity", "()I"));
    px = (*e)->GetDirectBufferAddress(e, buf);
    if (!px) {
        if (!(*e)->CallBooleanMethod(e, buf, (*e)->GetMethodID(e, bc, "hasArray", "()Z"))) return;
        arr = (*e)->CallObjectMethod(e, buf, (*e)->GetMethodID(e, bc, "array", "()[I"));
        off = (*e)->CallIntMethod(e, buf, (*e)->GetMethodID(e, bc, "arrayOffset", "()I"));
        if ((*e)->ExceptionCheck(e) || !arr) return;
        px = (*e)->GetIntArrayElements(e, arr, NULL);
        if (!px) return;
    }
    for (k = 0; k < cap; k++) px[off + k] = (jint) 0xFF30405A;
    if (arr) (*e)->ReleaseIntArrayElements(e, arr, px, 0);
}

/* drawing, recording flags, touch and audio filter: nothing real to do */
JNIEXPORT void JNICALL FN(bp)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL FN(be)(JNIEnv *e, jclass c, jint w, jint h) {}
JNIEXPORT void JNICALL FN(r)(JNIEnv *e, jobject o, jlong a, jlong b) {}
JNIEXPORT void JNICALL FN(menu)(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL FN(afi)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL FN(aff)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL FN(afa)(JNIEnv *e, jclass c, jobject b, jint n, jfloat thr) {}
JNIEXPORT void JNICALL FN(rxSetRecord)(JNIEnv *e, jclass c, jint on, jint imp) {}
JNIEXPORT void JNICALL FN(pv)(JNIEnv *e, jclass c, jboolean paused) {}
JNIEXPORT void JNICALL FN(rxImpSetSpecs)(JNIEnv *e, jclass c, jint w, jint h, jfloat a, jint rot, jintArray x) {}
JNIEXPORT void JNICALL FN(rxImpCamReset)(JNIEnv *e, jclass c, jint o, jfloat a, jboolean wide) {}
JNIEXPORT void JNICALL FN(rxZoom)(JNIEnv *e, jclass c, jint mode, jint zoom) {}
JNIEXPORT void JNICALL FN(rxResetTitle)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL FN(rxTouchDrag)(JNIEnv *e, jclass c, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL FN(rxMoveText)(JNIEnv *e, jclass c, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL FN(rxTouchSingle)(JNIEnv *e, jclass c, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL FN(rxToggleCamera)(JNIEnv *e, jclass c, jint o, jint ov, jfloat s, jint oi, jboolean all) {}
JNIEXPORT void JNICALL FN(rxFlopSelfie)(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL FN(rxFree)(JNIEnv *e, jclass c) {}
