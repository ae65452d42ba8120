/*
 * STAND-IN for libffmpeginvoke, the JNI wrapper around the ffmpeg core (it can't be had for the
 * JVM). It implements FNEditor's native `int run(String[] cmd)`: the strings become an argv that
 * is handed unchanged to ffmpeg_main of libffmpeg (stubs/native/ffmpeg.c, loaded from the same
 * folder), whose result, ffmpeg's exit code, it returns.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int (*core)(char **);

JNIEXPORT jint JNICALL Java_editor_library_1fneditor_FNEditor_run(JNIEnv *env, jclass cls, jobjectArray cmd) {
    if (!core) {
        Dl_info self;
        char path[4096];
        dladdr((void *) Java_editor_library_1fneditor_FNEditor_run, &self);
        const char *slash = strrchr(self.dli_fname, '/');
        int dir = slash ? (int) (slash - self.dli_fname + 1) : 0;
        snprintf(path, sizeof path, "%.*slibffmpeg.so", dir, self.dli_fname);
        void *lib = dlopen(path, RTLD_NOW);
        core = lib ? (int (*)(char **)) dlsym(lib, "ffmpeg_main") : NULL;
        if (!core)
            return -1;
    }
    jsize n = (*env)->GetArrayLength(env, cmd);
    char **argv = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, cmd, i);
        const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(utf);
        (*env)->ReleaseStringUTFChars(env, s, utf);
        (*env)->DeleteLocalRef(env, s);
    }
    jint code = core(argv);
    for (jsize i = 0; i < n; i++)
        free(argv[i]);
    free(argv);
    return code;
}
