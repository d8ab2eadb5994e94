/*
 * Stand-in for the app's native library libqer (not in the tree), built here with gcc against JNI.
 *  - FFMpeg.nativeExec(cmdline): hands the command line on to Debian's ffmpeg program
 *    (split on spaces as the app writes it: "-i in -filter:a ... out"), returns its exit code
 *    (127 when ffmpeg is not installed).
 *  - NS (noise suppression): a plain noise gate over 16-bit PCM frames, not the WebRTC suppressor:
 *    it tracks the frame-energy floor and attenuates frames that stay near it.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL
Java_com_weltezo_android_thirdpart_ffmpeg_FFMpeg_nativeExec(JNIEnv *env, jclass cls, jstring cmdline) {
    const char *cmd = (*env)->GetStringUTFChars(env, cmdline, NULL);
    char *copy = strdup(cmd);
    (*env)->ReleaseStringUTFChars(env, cmdline, cmd);
    char *argv[256];
    int argc = 0;
    argv[argc++] = "ffmpeg";
    argv[argc++] = "-loglevel";
    argv[argc++] = "error";
    for (char *tok = strtok(copy, " "); tok && argc < 255; tok = strtok(NULL, " ")) {
        argv[argc++] = tok;
    }
    argv[argc] = NULL;
    pid_t pid = fork();
    if (pid == 0) {
        execvp("ffmpeg", argv);
        _exit(127);
    }
    int status = -1;
    if (pid > 0) {
        waitpid(pid, &status, 0);
    }
    free(copy);
    return pid > 0 && WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

typedef struct {
    int frameSize;
    int channels;
    int sampleRate;
    double floor;
} Gate;

JNIEXPORT jlong JNICALL
Java_com_weltezo_android_thirdpart_webrtc_NS_nativeCreate(JNIEnv *env, jobject obj, jint frameSize, jint channels, jint sampleRate) {
    Gate *g = calloc(1, sizeof(Gate));
    g->frameSize = frameSize;
    g->channels = channels;
    g->sampleRate = sampleRate;
    g->floor = -1;
    return (jlong) (intptr_t) g;
}

JNIEXPORT void JNICALL
Java_com_weltezo_android_thirdpart_webrtc_NS_processImpl(JNIEnv *env, jobject obj, jlong handle, jbyteArray pcm) {
    Gate *g = (Gate *) (intptr_t) handle;
    jsize len = (*env)->GetArrayLength(env, pcm);
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    int n = len / 2;
    double sum = 0;
    for (int i = 0; i < n; i++) {
        short s = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        sum += (double) s * s;
    }
    double rms = n > 0 ? sqrt(sum / n) : 0;
    /* the floor follows quiet frames quickly and loud frames slowly */
    if (g->floor < 0 || rms < g->floor) {
        g->floor = rms;
    } else {
        g->floor = g->floor * 0.995 + rms * 0.005;
    }
    if (rms < g->floor * 2 + 1) {
        for (int i = 0; i < n; i++) {
            short s = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            s = (short) (s / 8);
            bytes[2 * i] = (jbyte) (s & 0xff);
            bytes[2 * i + 1] = (jbyte) ((s >> 8) & 0xff);
        }
    }
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, 0);
}

JNIEXPORT void JNICALL
Java_com_weltezo_android_thirdpart_webrtc_NS_nativeRelease(JNIEnv *env, jobject obj, jlong handle) {
    free((Gate *) (intptr_t) handle);
}
