/*
 * Stand-in for the game's native library "sakasho" (libsakasho.so), NOT the real one.
 * It gives the Java side one JNI function for each of its native methods, with plain behaviour:
 * a request signature is SHA-256 over "method\nurl\nbody"; cooked request and response bodies
 * pass through unchanged; a response is verified by comparing the decoded X-Sakasho-Reqid bytes
 * with the request's reqid; the NG-word validator checks a text against the words it was given;
 * calls into the game print what they received, one line each, as "[libsakasho] name(args)".
 */
#include <stdint.h>
#include <string.h>

#include "stand_in_lines.h"

static void throw_new(JNIEnv *env, const char *className, const char *message)
{
    jclass cls = (*env)->FindClass(env, className);
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

/* ---- SHA-256 (FIPS 180-4) ---- */

typedef struct {
    uint32_t h[8];
    uint64_t length;
    unsigned char block[64];
    size_t used;
} sha256_ctx;

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROTR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(sha256_ctx *c, const unsigned char *p)
{
    uint32_t w[64];
    for (int i = 0; i < 16; i++) {
        w[i] = ((uint32_t) p[4 * i] << 24) | ((uint32_t) p[4 * i + 1] << 16)
            | ((uint32_t) p[4 * i + 2] << 8) | (uint32_t) p[4 * i + 3];
    }
    for (int i = 16; i < 64; i++) {
        uint32_t s0 = ROTR(w[i - 15], 7) ^ ROTR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROTR(w[i - 2], 17) ^ ROTR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    uint32_t a = c->h[0], b = c->h[1], cc = c->h[2], d = c->h[3];
    uint32_t e = c->h[4], f = c->h[5], g = c->h[6], h = c->h[7];
    for (int i = 0; i < 64; i++) {
        uint32_t t1 = h + (ROTR(e, 6) ^ ROTR(e, 11) ^ ROTR(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        uint32_t t2 = (ROTR(a, 2) ^ ROTR(a, 13) ^ ROTR(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
        h = g; g = f; f = e; e = d + t1;
        d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d;
    c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c)
{
    static const uint32_t H0[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(c->h, H0, sizeof H0);
    c->length = 0;
    c->used = 0;
}

static void sha256_update(sha256_ctx *c, const void *data, size_t len)
{
    const unsigned char *p = data;
    c->length += len;
    while (len > 0) {
        size_t take = 64 - c->used < len ? 64 - c->used : len;
        memcpy(c->block + c->used, p, take);
        c->used += take;
        p += take;
        len -= take;
        if (c->used == 64) {
            sha256_block(c, c->block);
            c->used = 0;
        }
    }
}

static void sha256_final(sha256_ctx *c, unsigned char out[32])
{
    uint64_t bits = c->length * 8;
    unsigned char pad = 0x80;
    sha256_update(c, &pad, 1);
    pad = 0;
    while (c->used != 56) {
        sha256_update(c, &pad, 1);
    }
    unsigned char len[8];
    for (int i = 0; i < 8; i++) {
        len[i] = (unsigned char) (bits >> (56 - 8 * i));
    }
    sha256_update(c, len, 8);
    for (int i = 0; i < 8; i++) {
        out[4 * i] = (unsigned char) (c->h[i] >> 24);
        out[4 * i + 1] = (unsigned char) (c->h[i] >> 16);
        out[4 * i + 2] = (unsigned char) (c->h[i] >> 8);
        out[4 * i + 3] = (unsigned char) c->h[i];
    }
}

static jbyteArray copy_bytes(JNIEnv *env, jbyteArray src)
{
    if (src == NULL) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, src);
    jbyteArray dst = (*env)->NewByteArray(env, n);
    if (dst == NULL) {
        return NULL;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, src, NULL);
    if (bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, dst, 0, n, bytes);
    (*env)->ReleaseByteArrayElements(env, src, bytes, JNI_ABORT);
    return dst;
}

/* ---- SakashoRequest ---- */

JNIEXPORT jbyteArray JNICALL
Java_jp_obtarel_sakasho_core_network_SakashoRequest_generateRequestSignature(
    JNIEnv *env, jobject self, jstring httpMethod, jstring url, jbyteArray requestBody)
{
    (void) self;
    sha256_ctx c;
    sha256_init(&c);
    const char *m = text_of(env, httpMethod);
    const char *u = text_of(env, url);
    if (m != NULL) {
        sha256_update(&c, m, strlen(m));
    }
    sha256_update(&c, "\n", 1);
    if (u != NULL) {
        sha256_update(&c, u, strlen(u));
    }
    sha256_update(&c, "\n", 1);
    release_text(env, httpMethod, m);
    release_text(env, url, u);
    if (requestBody != NULL) {
        jsize n = (*env)->GetArrayLength(env, requestBody);
        jbyte *b = (*env)->GetByteArrayElements(env, requestBody, NULL);
        if (b == NULL) {
            return NULL;
        }
        sha256_update(&c, b, (size_t) n);
        (*env)->ReleaseByteArrayElements(env, requestBody, b, JNI_ABORT);
    }
    unsigned char digest[32];
    sha256_final(&c, digest);
    jbyteArray result = (*env)->NewByteArray(env, 32);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, 32, (const jbyte *) digest);
    }
    return result;
}

/* ---- CookedRequestBody ---- */

JNIEXPORT jbyteArray JNICALL
Java_jp_obtarel_sakasho_core_http_CookedRequestBody_cookRequest(
    JNIEnv *env, jobject self, jbyteArray requestBody)
{
    (void) self;
    return copy_bytes(env, requestBody);
}

/* ---- CookedResponseDelegate ---- */

JNIEXPORT jboolean JNICALL
Java_jp_obtarel_sakasho_core_delegate_CookedResponseDelegate_initializeNative(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL
Java_jp_obtarel_sakasho_core_delegate_CookedResponseDelegate_cookResponse(
    JNIEnv *env, jobject self, jbyteArray body, jbyteArray responseReqid,
    jstring requestReqid, jstring requestSignature, jboolean verify)
{
    (void) self;
    (void) requestSignature;
    if (!verify) {
        return body;
    }
    jsize n = responseReqid == NULL ? 0 : (*env)->GetArrayLength(env, responseReqid);
    if (n == 0 || requestReqid == NULL) {
        throw_new(env, "jp/obtarel/sakasho/core/network/InvalidResponseException",
                  n == 0 ? "invalid response. responseReqid is empty."
                         : "invalid response. requestReqid = null.");
        return NULL;
    }
    const char *expected = text_of(env, requestReqid);
    if (expected == NULL) {
        return NULL;
    }
    jbyte *got = (*env)->GetByteArrayElements(env, responseReqid, NULL);
    int same = got != NULL && strlen(expected) == (size_t) n && memcmp(expected, got, (size_t) n) == 0;
    if (got != NULL) {
        (*env)->ReleaseByteArrayElements(env, responseReqid, got, JNI_ABORT);
    }
    release_text(env, requestReqid, expected);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    if (same) {
        return body;
    }
    /* A reply to another request (a replay): CookingException carrying the response body. */
    jclass ce = (*env)->FindClass(env, "jp/obtarel/sakasho/core/network/CookingException");
    if (ce == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, ce, "<init>", "()V");
    jfieldID bodyId = init ? (*env)->GetFieldID(env, ce, "body", "[B") : NULL;
    jobject ex = bodyId ? (*env)->NewObject(env, ce, init) : NULL;
    if (ex != NULL) {
        (*env)->SetObjectField(env, ex, bodyId, body);
        (*env)->Throw(env, (jthrowable) ex);
    }
    return NULL;
}

/* ---- SakashoLogin, PlatformDelegate: calls into the game ---- */

JNIEXPORT void JNICALL
Java_jp_obtarel_sakasho_core_aoitsuru_SakashoLogin_updateSessionId(JNIEnv *env, jclass cls, jstring sessionId)
{
    (void) cls;
    const char *s = text_of(env, sessionId);
    say(env, "[libsakasho] updateSessionId(%s)", SHOW(s));
    release_text(env, sessionId, s);
}

JNIEXPORT void JNICALL
Java_jp_obtarel_sakasho_core_delegate_PlatformDelegate_sendToPlatform__ILjava_lang_String_2(
    JNIEnv *env, jclass cls, jint platformId, jstring args)
{
    (void) cls;
    const char *a = text_of(env, args);
    say(env, "[libsakasho] sendToPlatform(%d, %s)", (int) platformId, SHOW(a));
    release_text(env, args, a);
}

JNIEXPORT void JNICALL
Java_jp_obtarel_sakasho_core_delegate_PlatformDelegate_sendToPlatform__IILjava_lang_String_2(
    JNIEnv *env, jclass cls, jint platformId, jint errorCode, jstring errorJson)
{
    (void) cls;
    const char *e = text_of(env, errorJson);
    say(env, "[libsakasho] sendToPlatform(%d, %d, %s)", (int) platformId, (int) errorCode, SHOW(e));
    release_text(env, errorJson, e);
}

/* ---- SakashoNgWords: an in-memory list of NG words and tokens ---- */

static char **ng_list = NULL;
static size_t ng_count = 0;
static int ng_initialized = 0;

static void ng_forget(void)
{
    for (size_t i = 0; i < ng_count; i++) {
        free(ng_list[i]);
    }
    free(ng_list);
    ng_list = NULL;
    ng_count = 0;
    ng_initialized = 0;
}

/* Keeps each entry; an ng_words entry is a CSV row whose first field is the word. */
static int ng_keep(JNIEnv *env, jobjectArray entries, int csvRow)
{
    jsize n = entries == NULL ? 0 : (*env)->GetArrayLength(env, entries);
    for (jsize i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, entries, i);
        const char *c = text_of(env, s);
        if (c != NULL) {
            size_t len = csvRow ? strcspn(c, ",") : strlen(c);
            if (len > 0) {
                char **grown = realloc(ng_list, (ng_count + 1) * sizeof *ng_list);
                char *word = malloc(len + 1);
                if (grown == NULL || word == NULL) {
                    if (grown != NULL) {
                        ng_list = grown;
                    }
                    free(word);
                    release_text(env, s, c);
                    throw_new(env, "java/lang/Exception", "out of memory");
                    return 0;
                }
                memcpy(word, c, len);
                word[len] = '\0';
                ng_list = grown;
                ng_list[ng_count++] = word;
            }
            release_text(env, s, c);
        }
        if (s != NULL) {
            (*env)->DeleteLocalRef(env, s);
        }
        if ((*env)->ExceptionCheck(env)) {
            return 0;
        }
    }
    return 1;
}

JNIEXPORT void JNICALL
Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_initializeValidator(
    JNIEnv *env, jclass cls, jstring systemDic, jstring userDic, jobjectArray ngWords, jobjectArray ngTokens)
{
    (void) cls;
    (void) systemDic;
    (void) userDic;
    ng_forget();
    if (!ng_keep(env, ngWords, 1) || !ng_keep(env, ngTokens, 0)) {
        ng_forget();
        return;
    }
    ng_initialized = 1;
}

JNIEXPORT jboolean JNICALL
Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_isInitialized(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return ng_initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_validateWithValidator(
    JNIEnv *env, jclass cls, jstring text)
{
    (void) cls;
    if (!ng_initialized) {
        throw_new(env, "java/lang/Exception", "VALIDATOR_ERROR");
        return JNI_FALSE;
    }
    const char *t = text_of(env, text);
    if (t == NULL) {
        return JNI_FALSE;
    }
    jboolean ok = JNI_TRUE;
    for (size_t i = 0; i < ng_count && ok; i++) {
        if (strstr(t, ng_list[i]) != NULL) {
            ok = JNI_FALSE;
        }
    }
    release_text(env, text, t);
    return ok;
}

JNIEXPORT void JNICALL
Java_jp_obtarel_sakasho_core_shimeharitsuru_SakashoNgWords_finishValidator(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    ng_forget();
}
