/*
 * Stand-in for the game's native audio library "deal" (libdeal.so), NOT the real one.
 * It gives com.ObtaRel.DeAL.Audio one JNI function for each of its native methods: the calls
 * into the audio engine print what they received, one line each, as "[libdeal] name(args)",
 * and audioSaysHelloJNI answers a fixed greeting.
 */

#include "stand_in_lines.h"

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
