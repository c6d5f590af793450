/*
 * Stand-in for librtstream, the natives of com.core.BqlRtStream: a TCP client for the camera's
 * live stream (frames back to back, each a 4-byte big-endian length then that many bytes of JPEG).
 * Init starts a thread that connects, posts SysMsgProcInner(1281) once connected, keeps the newest
 * frame and posts 1284 per frame. A dropped connection posts 1285 (which the Java side only logs)
 * and the thread reconnects after a second. DeInit stops the thread, which then posts 1283.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include "stream.h"

#define MSG_INIT 1281
#define MSG_EXIT_CORE 1283
#define MSG_STREAM 1284
#define MSG_RESET 1285
#define BRS(ret, name) JNIEXPORT ret JNICALL Java_com_core_BqlRtStream_##name
#define LOCKED(...) do { pthread_mutex_lock(&mu); __VA_ARGS__; pthread_mutex_unlock(&mu); } while (0)

static JavaVM *jvm;
static jclass cls;          /* global ref: FindClass on a native thread cannot see app classes */
static jmethodID sysMsg;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char host[256];
static int port, sock = -1, running;
static volatile int stop;
static unsigned char *frame; /* newest frame, guarded by mu */
static int frameLen, fresh;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jvm = vm;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    cls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/core/BqlRtStream"));
    sysMsg = (*env)->GetStaticMethodID(env, cls, "SysMsgProcInner", "(ILjava/lang/Object;I)V");
    return JNI_VERSION_1_6;
}

static void post(JNIEnv *env, int msg, int param)
{
    (*env)->CallStaticVoidMethod(env, cls, sysMsg, msg, NULL, param);
    (*env)->ExceptionClear(env);
}

static void *run(void *arg)
{
    JNIEnv *env;
    unsigned char *b;
    int fd, len, i, connected = 0;
    (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
    while (!stop) {
        if ((fd = tcp_connect(host, port)) >= 0) {
            pthread_mutex_lock(&mu);
            if (stop) {
                close(fd);
                pthread_mutex_unlock(&mu);
                break;
            }
            sock = fd;
            pthread_mutex_unlock(&mu);
            if (!connected++)
                post(env, MSG_INIT, 0);
            while (!stop && (b = read_frame(fd, &len))) {
                LOCKED(free(frame); frame = b; frameLen = len; fresh = 1);
                post(env, MSG_STREAM, len);
            }
            LOCKED(sock = -1; close(fd));
            if (!stop)
                post(env, MSG_RESET, 0);
        }
        for (i = 0; i < 10 && !stop; i++)
            usleep(100000);
    }
    LOCKED(free(frame); frame = NULL; fresh = 0; running = 0);
    post(env, MSG_EXIT_CORE, 0);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

BRS(jboolean, Init)(JNIEnv *env, jobject self, jstring ip, jint p)
{
    pthread_t t;
    const char *s;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&mu);
    if (!running) {
        s = (*env)->GetStringUTFChars(env, ip, NULL);
        snprintf(host, sizeof host, "%s", s);
        (*env)->ReleaseStringUTFChars(env, ip, s);
        port = p;
        stop = 0;
        if (pthread_create(&t, NULL, run, NULL) == 0) {
            pthread_detach(t);
            running = 1;
            ok = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&mu);
    return ok;
}

BRS(jint, DeInit)(JNIEnv *env, jobject self)
{
    LOCKED(stop = 1; if (sock >= 0) shutdown(sock, SHUT_RDWR));
    return 0;
}

/* Copies the newest frame into the direct buffer once; 0 when there is no new frame (or it does
 * not fit in cap). */
BRS(jint, GetDataDirect)(JNIEnv *env, jobject self, jobject buf, jint cap)
{
    int n = 0;
    pthread_mutex_lock(&mu);
    if (fresh && frameLen <= cap) {
        memcpy((*env)->GetDirectBufferAddress(env, buf), frame, frameLen);
        n = frameLen;
        fresh = 0;
    }
    pthread_mutex_unlock(&mu);
    return n;
}

/* The newest frame as a new byte[] once; null when there is no new frame. */
BRS(jbyteArray, GetData)(JNIEnv *env, jobject self)
{
    jbyteArray a = NULL;
    pthread_mutex_lock(&mu);
    if (fresh && (a = (*env)->NewByteArray(env, frameLen))) {
        (*env)->SetByteArrayRegion(env, a, 0, frameLen, (jbyte *)frame);
        fresh = 0;
    }
    pthread_mutex_unlock(&mu);
    return a;
}
