/*
 * Stand-in for libicamera, the natives of com.zennora.icamera.ICameraOperation. The camera host
 * is the Java system property camera.host (127.0.0.1 when unset).
 * - Settings: one control connection to TCP 9082, one request line and one reply line each
 *   ("NAME n", "PWD p", "CLEARPWD", "REBOOT", "SETRES w h tag" -> "OK"/"ERR"; "GETRES" -> "RES n w h
 *   fps ..."). The send* natives return 1 on "OK", 0 on another reply, -1 without an answer.
 * - Live view: iCameraServerStart connects to TCP 9080 (frames back to back, each a 4-byte
 *   big-endian length then JPEG); a reader thread keeps the newest frame for iCameraGetFrame.
 * - Recorder and player on the recording container of container.h.
 * - Sound: recordings carry none, so iCameraGetVoice gives an empty array; opening, writing and
 *   closing the sound device is that device's work: plain no-ops here.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "container.h"
#include "stream.h"

#define STREAM_PORT 9080
#define CONTROL_PORT 9082
#define ICO(ret, name) JNIEXPORT ret JNICALL Java_com_zennora_icamera_ICameraOperation_##name
#define LOCKED(...) do { pthread_mutex_lock(&mu); __VA_ARGS__; pthread_mutex_unlock(&mu); } while (0)

static pthread_mutex_t ctlMu = PTHREAD_MUTEX_INITIALIZER; /* the control connection */
static int ctl = -1;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;    /* everything below */
static int sock = -1, reading;
static pthread_t reader;
static unsigned char *frame; /* newest live frame */
static int frameLen, fresh;
static int recWidth, recHeight, recFps;
static FILE *rec;
static struct cont play;

/* Connects to port on the camera host, the Java system property camera.host. */
static int camera_connect(JNIEnv *env, int port)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, get,
            (*env)->NewStringUTF(env, "camera.host"), (*env)->NewStringUTF(env, "127.0.0.1"));
    const char *host = (*env)->ExceptionCheck(env) ? NULL : (*env)->GetStringUTFChars(env, v, NULL);
    int fd = host ? tcp_connect(host, port) : -1;
    if (host)
        (*env)->ReleaseStringUTFChars(env, v, host);
    return fd;
}

/* ---- settings over the control connection ---- */

ICO(jint, iCameraInitSocket)(JNIEnv *env, jobject self)
{
    int fd = camera_connect(env, CONTROL_PORT);
    pthread_mutex_lock(&ctlMu);
    if (ctl >= 0)
        close(ctl);
    ctl = fd;
    pthread_mutex_unlock(&ctlMu);
    return fd >= 0 ? 1 : -1;
}

ICO(jint, iCameraCloseSocket)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&ctlMu);
    if (ctl >= 0)
        close(ctl);
    ctl = -1;
    pthread_mutex_unlock(&ctlMu);
    return 0;
}

/* Sends one request line and reads the reply line (without its line end) into r; 0 on success. */
static int ask(const char *line, char *r, int n)
{
    int i = 0, rc = -1;
    pthread_mutex_lock(&ctlMu);
    if (ctl >= 0 && send(ctl, line, strlen(line), MSG_NOSIGNAL) == (ssize_t)strlen(line))
        for (; i < n - 1 && recv(ctl, r + i, 1, 0) == 1; i++)
            if (r[i] == '\n') {
                rc = 0;
                break;
            }
    pthread_mutex_unlock(&ctlMu);
    r[i] = 0;
    if (i > 0 && r[i - 1] == '\r')
        r[i - 1] = 0;
    return rc;
}

static jint command(const char *line)
{
    char r[64];
    return ask(line, r, sizeof r) ? -1 : strcmp(r, "OK") == 0;
}

static jint command_str(JNIEnv *env, const char *verb, jstring arg)
{
    char line[512];
    const char *s = (*env)->GetStringUTFChars(env, arg, NULL);
    snprintf(line, sizeof line, "%s %s\n", verb, s);
    (*env)->ReleaseStringUTFChars(env, arg, s);
    return command(line);
}

ICO(jint, sendChangeName)(JNIEnv *env, jobject self, jstring name) { return command_str(env, "NAME", name); }
ICO(jint, sendChangePassword)(JNIEnv *env, jobject self, jstring pwd) { return command_str(env, "PWD", pwd); }
ICO(jint, sendClearPassword)(JNIEnv *env, jobject self) { return command("CLEARPWD\n"); }
ICO(jint, sendReboot)(JNIEnv *env, jobject self) { return command("REBOOT\n"); }

ICO(jint, sendChangeResolution)(JNIEnv *env, jobject self, jint w, jint h, jint tag)
{
    char line[64];
    snprintf(line, sizeof line, "SETRES %d %d %d\n", (int)w, (int)h, (int)tag);
    return command(line);
}

/* "RES n w h fps ..." as [n, (wLo, wHi, hLo, hHi, fps) x n] (the layout SettingActivity reads);
 * null without an answer. */
ICO(jbyteArray, getResolution)(JNIEnv *env, jobject self)
{
    char r[1024], *p;
    jbyte b[1 + 5 * 64];
    jbyteArray a;
    int n, i, w, h;
    if (ask("GETRES\n", r, sizeof r) || sscanf(r, "RES %d", &n) != 1 || n < 0 || n > 64)
        return NULL;
    strtol(r + 4, &p, 10);
    b[0] = n;
    for (i = 0; i < n; i++) {
        w = strtol(p, &p, 10);
        h = strtol(p, &p, 10);
        b[1 + 5 * i] = w & 0xff; b[2 + 5 * i] = w >> 8;
        b[3 + 5 * i] = h & 0xff; b[4 + 5 * i] = h >> 8;
        b[5 + 5 * i] = strtol(p, &p, 10);
    }
    a = (*env)->NewByteArray(env, 1 + 5 * n);
    (*env)->SetByteArrayRegion(env, a, 0, 1 + 5 * n, b);
    return a;
}

/* ---- live view ---- */

/* Keeps the newest frame until the connection ends or iCameraServerStop shuts it down. */
static void *read_frames(void *arg)
{
    int fd = (int)(intptr_t)arg, n;
    unsigned char *b;
    while ((b = read_frame(fd, &n)))
        LOCKED(free(frame); frame = b; frameLen = n; fresh = 1);
    LOCKED(close(fd); sock = -1);
    return NULL;
}

/* 1 once the stream is connected (at once if it still is), 0 while the camera cannot be reached. */
ICO(jint, iCameraServerStart)(JNIEnv *env, jobject self)
{
    int fd;
    LOCKED(fd = sock);
    if (fd >= 0)
        return 1;
    if (reading)
        pthread_join(reader, NULL); /* a reader whose connection ended */
    reading = 0;
    if ((fd = camera_connect(env, STREAM_PORT)) < 0)
        return 0;
    LOCKED(sock = fd);
    reading = pthread_create(&reader, NULL, read_frames, (void *)(intptr_t)fd) == 0;
    return 1;
}

ICO(void, iCameraServerStop)(JNIEnv *env, jobject self)
{
    LOCKED(if (sock >= 0) shutdown(sock, SHUT_RDWR));
    if (reading)
        pthread_join(reader, NULL);
    reading = 0;
    LOCKED(free(frame); frame = NULL; fresh = 0);
}

/* The newest frame once; null when there is no new one. */
ICO(jbyteArray, iCameraGetFrame)(JNIEnv *env, jobject self)
{
    jbyteArray a = NULL;
    LOCKED(if (fresh && (a = (*env)->NewByteArray(env, frameLen))) {
        (*env)->SetByteArrayRegion(env, a, 0, frameLen, (jbyte *)frame);
        fresh = 0;
    });
    return a;
}

/* ---- recorder ---- */

ICO(void, iCameraRecSetParams)(JNIEnv *env, jobject self, jint w, jint h, jint fps)
{
    LOCKED(recWidth = w; recHeight = h; recFps = fps);
}

ICO(void, iCameraRecStart)(JNIEnv *env, jobject self, jstring path)
{
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    LOCKED(if (rec) fclose(rec); rec = cont_create(s, recWidth, recHeight, recFps));
    (*env)->ReleaseStringUTFChars(env, path, s);
}

/* Appends one frame; nothing once the recording is stopped. */
ICO(void, iCameraRecInsertData)(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    LOCKED(if (rec) cont_append(rec, b, len));
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}

ICO(void, iCameraRecStop)(JNIEnv *env, jobject self)
{
    LOCKED(if (rec) fclose(rec); rec = NULL);
}

/* ---- player ---- */

ICO(void, iCameraOpenFile)(JNIEnv *env, jobject self, jstring path)
{
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    LOCKED(cont_close(&play); cont_open(&play, s));
    (*env)->ReleaseStringUTFChars(env, path, s);
}

ICO(void, iCameraCloseFile)(JNIEnv *env, jobject self) { LOCKED(cont_close(&play)); }

/* Length in seconds (frames / fps); 0 when no file is open. */
ICO(jdouble, iCameraGetTotalTime)(JNIEnv *env, jobject self)
{
    double t;
    LOCKED(t = play.count ? (double)play.count / play.fps : 0);
    return t;
}

ICO(jint, iCameraGetTotalFrame)(JNIEnv *env, jobject self)
{
    jint n;
    LOCKED(n = play.count);
    return n;
}

/* Frame i's JPEG bytes; empty when no file is open, null when i is out of range. */
static jbyteArray frame_at(JNIEnv *env, int i)
{
    unsigned char *b = NULL;
    int len = 0, open;
    jbyteArray a;
    LOCKED(open = play.f != NULL; if (open) b = cont_frame(&play, i, &len));
    if (open && !b)
        return NULL;
    a = (*env)->NewByteArray(env, len);
    if (len)
        (*env)->SetByteArrayRegion(env, a, 0, len, (jbyte *)b);
    free(b);
    return a;
}

ICO(jbyteArray, iCameraGetOneFrame)(JNIEnv *env, jobject self, jint i) { return frame_at(env, i); }

/* The frame shown at the given second (index time * fps, kept inside the file), handed out one
 * frame period (1/fps s) after the call: the player's loop calls this without pausing, so this
 * paces it to the recorded frame rate. Empty when no file is open (e.g. closed under the loop). */
ICO(jbyteArray, iCameraGetOneSecond)(JNIEnv *env, jobject self, jdouble time)
{
    struct timespec tick = {0, 0};
    int i = 0;
    LOCKED(if (play.f) {
        i = (int)(time * play.fps);
        i = i < 0 ? 0 : i >= play.count ? play.count - 1 : i;
        tick.tv_sec = 1 / play.fps;
        tick.tv_nsec = 1000000000L / play.fps % 1000000000L;
    });
    nanosleep(&tick, NULL);
    return frame_at(env, i);
}

ICO(jbyteArray, iCameraGetVoice)(JNIEnv *env, jobject self, jdouble time) { return (*env)->NewByteArray(env, 0); }
ICO(void, iCameraOpenVoice)(JNIEnv *env, jobject self) {}
ICO(void, iCameraWriteData)(JNIEnv *env, jobject self, jbyteArray data) {}
ICO(void, iCameraCloseVoice)(JNIEnv *env, jobject self) {}
