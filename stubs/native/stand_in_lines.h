/*
 * Shared by the native stand-ins (the .c files here): one printed line on Java's System.out, and a
 * Java string's text.
 */
#ifndef STAND_IN_LINES_H
#define STAND_IN_LINES_H

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

/* ---- printing: one line on Java's System.out (falls back to the C stdout) ---- */

static inline void say(JNIEnv *env, const char *fmt, ...)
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

/* Modified UTF-8 of a Java string (NULL for null; SHOW prints it as null); release with release_text. */
static inline const char *text_of(JNIEnv *env, jstring s)
{
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static inline void release_text(JNIEnv *env, jstring s, const char *c)
{
    if (s != NULL && c != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

#define SHOW(c) ((c) != NULL ? (c) : "null")

#endif
