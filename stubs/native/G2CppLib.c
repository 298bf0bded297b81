/*
 * Stand-in for the game's native engine library "G2CppLib" (libG2CppLib.so), NOT the real one.
 * It gives com.obtarel.g2.G2 and org.cocos2dx.lib.WebViewController one JNI function for each of
 * their native methods: each prints what it received, one line, as "[libG2CppLib] name(args)";
 * the link-click callback answers true (the link is permitted: the web view loads it).
 */
#include <string.h>

#include "stand_in_lines.h"

/* ---- com.obtarel.g2.G2 ---- */

JNIEXPORT void JNICALL
Java_com_obtarel_g2_G2_openURLHook(JNIEnv *env, jclass cls, jint type)
{
    (void) cls;
    say(env, "[libG2CppLib] openURLHook(%d)", (int) type);
}

JNIEXPORT void JNICALL
Java_com_obtarel_g2_G2_pushQueryString(JNIEnv *env, jclass cls, jstring url)
{
    (void) cls;
    const char *u = text_of(env, url);
    say(env, "[libG2CppLib] pushQueryString(%s)", SHOW(u));
    release_text(env, url, u);
}

JNIEXPORT void JNICALL
Java_com_obtarel_g2_G2_initializeSakasho(JNIEnv *env, jobject self, jint applicationId, jstring url, jstring host)
{
    (void) self;
    const char *u = text_of(env, url);
    const char *h = text_of(env, host);
    say(env, "[libG2CppLib] initializeSakasho(%d, %s, %s)", (int) applicationId, SHOW(u), SHOW(h));
    release_text(env, url, u);
    release_text(env, host, h);
}

/* ---- org.cocos2dx.lib.WebViewController ---- */

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_WebViewController_nativeCallCloseCallback(JNIEnv *env, jclass cls)
{
    (void) cls;
    say(env, "[libG2CppLib] nativeCallCloseCallback()");
}

JNIEXPORT void JNICALL
Java_org_cocos2dx_lib_WebViewController_nativeCallErrorCallback(JNIEnv *env, jclass cls, jint errNum)
{
    (void) cls;
    say(env, "[libG2CppLib] nativeCallErrorCallback(%d)", (int) errNum);
}

JNIEXPORT jboolean JNICALL
Java_org_cocos2dx_lib_WebViewController_nativeCallLinkClickCallback(JNIEnv *env, jclass cls, jstring scheme, jstring url)
{
    (void) cls;
    const char *s = text_of(env, scheme);
    const char *u = text_of(env, url);
    say(env, "[libG2CppLib] nativeCallLinkClickCallback(%s, %s)", SHOW(s), SHOW(u));
    release_text(env, scheme, s);
    release_text(env, url, u);
    return JNI_TRUE;
}
