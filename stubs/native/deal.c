/*
 * Stand-in for the game's native audio library "deal" (libdeal.so), NOT the real one.
 * It gives com.ObtaRel.DeAL.Audio one JNI function for each of its native methods: the calls
 * into the audio engine print what they received, one line each, as "[libdeal] name(args)",
 * and audioSaysHelloJNI answers a fixed greeting.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

/* ---- printing: one line on Java's System.out (falls back to the C stdout) ---- */

static void say(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *line = malloc((size_t) n + 1);
    if (line == NULL) {
        return;
    }
    va_start(ap, fmt);
    vsnprintf(line, (size_t) n + 1, fmt, ap);
    va_end(ap);

    int done = 0;
    if (!(*env)->ExceptionCheck(env)) {
        jclass sys = (*env)->FindClass(env, "java/lang/System");
        jfieldID outId = sys ? (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;") : NULL;
        jobject out = outId ? (*env)->GetStaticObjectField(env, sys, outId) : NULL;
        jclass ps = out ? (*env)->GetObjectClass(env, out) : NULL;
        jmethodID println = ps ? (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V") : NULL;
        jstring s = println ? (*env)->NewStringUTF(env, line) : NULL;
        if (s != NULL) {
            (*env)->CallVoidMethod(env, out, println, s);
            done = !(*env)->ExceptionCheck(env);
        }
        (*env)->ExceptionClear(env);
    }
    if (!done) {
        printf("%s\n", line);
        fflush(stdout);
    }
    free(line);
}

/* ---- com.ObtaRel.DeAL.Audio ---- */

JNIEXPORT void JNICALL
Java_com_ObtaRel_DeAL_Audio_tryGettingLowLevelAudioParams(JNIEnv *env, jclass cls)
{
    (void) cls;
    say(env, "[libdeal] tryGettingLowLevelAudioParams()");
}

JNIEXPORT void JNICALL
Java_com_ObtaRel_DeAL_Audio_resetClientThread(JNIEnv *env, jclass cls)
{
    (void) cls;
    say(env, "[libdeal] resetClientThread()");
}

JNIEXPORT void JNICALL
Java_com_ObtaRel_DeAL_Audio_pauseRendering(JNIEnv *env, jclass cls)
{
    (void) cls;
    say(env, "[libdeal] pauseRendering()");
}

JNIEXPORT void JNICALL
Java_com_ObtaRel_DeAL_Audio_unpauseRendering(JNIEnv *env, jclass cls)
{
    (void) cls;
    say(env, "[libdeal] unpauseRendering()");
}

JNIEXPORT jstring JNICALL
Java_com_ObtaRel_DeAL_Audio_audioSaysHelloJNI(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->NewStringUTF(env, "Hello from the deal audio stand-in");
}
