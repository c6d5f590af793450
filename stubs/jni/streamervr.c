/*
 * Stand-in for libstreamervr, the natives of com.core.NvStreamer: the recorder (VedioSetPath,
 * VedioSetParams, VedioStart, VedioAddJPEGData, VedioSave) writes the recording container of
 * container.h; the player (InitVedioPlayer, VedioGetTimingsFromBitrate, VedioGetTotalPos,
 * VedioSeek, VedioPlay, VedioStop, VedioGetPlayPos, VedioCloseFile) reads it and moves its
 * position, counted in frames, forward in real time at the recorded fps.
 * Drawing on a Surface is the renderer's work: this plain stand-in draws nothing, so
 * StreamerInit/StreamerUninit/StreamerAttachSurface/StreamerDetachSurface have nothing to do.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <time.h>
#include "container.h"

#define NVS(ret, name) JNIEXPORT ret JNICALL Java_com_core_NvStreamer_##name
#define LOCKED(...) do { pthread_mutex_lock(&mu); __VA_ARGS__; pthread_mutex_unlock(&mu); } while (0)

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER; /* guards everything below */
static char recPath[1024];
static int recWidth, recHeight, recFps;
static FILE *rec;           /* open recording */
static struct cont play;    /* open playback file */
static int pos;             /* playback position in frames: 0 .. play.count (the end) */
static int playGen;         /* bumped to end a running VedioPlay */

NVS(jboolean, StreamerInit)(JNIEnv *env, jobject self) { return JNI_TRUE; }
NVS(jboolean, StreamerUninit)(JNIEnv *env, jobject self) { return JNI_TRUE; }
NVS(void, StreamerAttachSurface)(JNIEnv *env, jobject self, jobject surface, jint w, jint h) {}
NVS(void, StreamerDetachSurface)(JNIEnv *env, jobject self) {}

/* ---- recorder ---- */

NVS(jboolean, VedioSetPath)(JNIEnv *env, jobject self, jstring path)
{
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    LOCKED(snprintf(recPath, sizeof recPath, "%s", s));
    (*env)->ReleaseStringUTFChars(env, path, s);
    return JNI_TRUE;
}

NVS(jboolean, VedioSetParams)(JNIEnv *env, jobject self, jint w, jint h, jint fps)
{
    LOCKED(recWidth = w; recHeight = h; recFps = fps);
    return JNI_TRUE;
}

/* Creates the file at the path set last and writes the header (a recording still open is saved
 * first). */
NVS(jboolean, VedioStart)(JNIEnv *env, jobject self)
{
    int ok;
    LOCKED(if (rec) fclose(rec); rec = cont_create(recPath, recWidth, recHeight, recFps); ok = rec != NULL);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Appends one frame; false when no recording is open. */
NVS(jboolean, VedioAddJPEGData)(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
    int ok = 0;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    LOCKED(if (rec) ok = cont_append(rec, b, len) == 0);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

NVS(jboolean, VedioSave)(JNIEnv *env, jobject self)
{
    int ok = 0;
    LOCKED(if (rec) ok = fclose(rec) == 0; rec = NULL);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---- player ---- */

/* Opens a recording for playback at position 0 (a file open before is closed); first is not
 * used. */
NVS(jboolean, InitVedioPlayer)(JNIEnv *env, jobject self, jstring path, jboolean first)
{
    int rc;
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    LOCKED(playGen++; cont_close(&play); rc = cont_open(&play, s); pos = 0);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return rc == 0 ? JNI_TRUE : JNI_FALSE;
}

/* Total length in ms (frames * 1000 / fps); 0 when no file is open. */
NVS(jint, VedioGetTimingsFromBitrate)(JNIEnv *env, jobject self)
{
    jint ms;
    LOCKED(ms = play.count ? (jint)(play.count * 1000LL / play.fps) : 0);
    return ms;
}

/* The seek range: the number of frames. */
NVS(jint, VedioGetTotalPos)(JNIEnv *env, jobject self)
{
    jint n;
    LOCKED(n = play.count);
    return n;
}

NVS(jint, VedioGetPlayPos)(JNIEnv *env, jobject self)
{
    jint p;
    LOCKED(p = pos);
    return p;
}

/* Moves the position to frame p (clamped to 0 .. total); a running VedioPlay goes on from there.
 * The second argument (the caller passes the total) is not needed. Returns the new position, or
 * -1 when no file is open. */
NVS(jint, VedioSeek)(JNIEnv *env, jobject self, jint p, jint flag)
{
    LOCKED(if (play.f) pos = p < 0 ? 0 : p > play.count ? play.count : p; p = play.f ? pos : -1);
    return p;
}

/* Plays from the current position (from 0 if at the end) and blocks, one frame per 1/fps
 * seconds, until the end (true) or until VedioStop, another VedioPlay, InitVedioPlayer or
 * VedioCloseFile (false). The caller runs it on a thread of its own. */
NVS(jboolean, VedioPlay)(JNIEnv *env, jobject self)
{
    struct timespec tick = {0, 0};
    int gen, playing, end = 0;
    pthread_mutex_lock(&mu);
    gen = ++playGen;
    if ((playing = play.f != NULL)) {
        if (pos >= play.count)
            pos = 0;
        tick.tv_sec = 1 / play.fps;
        tick.tv_nsec = 1000000000L / play.fps % 1000000000L;
    }
    pthread_mutex_unlock(&mu);
    while (playing && !end) {
        nanosleep(&tick, NULL);
        pthread_mutex_lock(&mu);
        if ((playing = gen == playGen) && ++pos >= play.count) {
            pos = play.count;
            end = 1;
        }
        pthread_mutex_unlock(&mu);
    }
    return end ? JNI_TRUE : JNI_FALSE;
}

/* Pauses: a running VedioPlay returns and the position stays where it is. */
NVS(jboolean, VedioStop)(JNIEnv *env, jobject self)
{
    LOCKED(playGen++);
    return JNI_TRUE;
}

NVS(void, VedioCloseFile)(JNIEnv *env, jobject self)
{
    LOCKED(playGen++; cont_close(&play); pos = 0);
}
