/*
 * libnganjuk: the app's native part.
 * - validSign: the signature check. The genuine signing certificate is not known to this build,
 *   so the check refuses.
 * - nganjukEncrypt / nganjukDecrypt: the encoding of the app-server protocol. Each byte of the
 *   UTF-8 text is XORed with a repeating key and written as two lower-case hex digits; decrypt
 *   reverses it and ignores anything that is not a hex digit (such as the trailing newline).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char KEY[] = "nganjuk-brinotra";
#define KEY_LEN (sizeof(KEY) - 1)

static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jboolean JNICALL
Java_com_brinotra_forshared_activity_MainActivity_validSign(JNIEnv *env, jobject thiz, jobject context) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_brinotra_forshared_utils_SmartConnection_nganjukEncrypt(JNIEnv *env, jobject thiz, jobject context, jstring data) {
    if (context == NULL || data == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, data, NULL);
    if (in == NULL) return NULL;
    size_t n = strlen(in);
    char *out = malloc(2 * n + 1);
    if (out == NULL) {
        (*env)->ReleaseStringUTFChars(env, data, in);
        return NULL;
    }
    static const char HEX[] = "0123456789abcdef";
    for (size_t i = 0; i < n; i++) {
        unsigned char b = (unsigned char) in[i] ^ (unsigned char) KEY[i % KEY_LEN];
        out[2 * i] = HEX[b >> 4];
        out[2 * i + 1] = HEX[b & 15];
    }
    out[2 * n] = '\0';
    (*env)->ReleaseStringUTFChars(env, data, in);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_brinotra_forshared_utils_SmartConnection_nganjukDecrypt(JNIEnv *env, jobject thiz, jstring content) {
    if (content == NULL) return NULL;
    const char *in = (*env)->GetStringUTFChars(env, content, NULL);
    if (in == NULL) return NULL;
    size_t n = strlen(in);
    char *out = malloc(n / 2 + 1);
    if (out == NULL) {
        (*env)->ReleaseStringUTFChars(env, content, in);
        return NULL;
    }
    size_t k = 0;
    int high = -1;
    for (size_t i = 0; i < n; i++) {
        int v = hexval(in[i]);
        if (v < 0) continue;
        if (high < 0) {
            high = v;
        } else {
            out[k] = (char) (((high << 4) | v) ^ (unsigned char) KEY[k % KEY_LEN]);
            k++;
            high = -1;
        }
    }
    out[k] = '\0';
    (*env)->ReleaseStringUTFChars(env, content, in);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
