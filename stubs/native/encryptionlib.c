/* Stand-in for the app's native library encryptionlib (utils/Bridge): base URL from a setting, no decoding, device reported clean. */
#include <jni.h>
#include <stdlib.h>

#define DEFAULT_BASE_URL "http://127.0.0.1:8085"

/* Env LIONVPN_BASE_URL, else system property lionvpn.base.url, else the local stub server; no trailing slash (callers append "/path"). */
JNIEXPORT jstring JNICALL Java_com_obdelix_lionvpn_utils_Bridge_getAPIBaseURL(JNIEnv *env, jobject self) {
    const char *value = getenv("LIONVPN_BASE_URL");
    if (value && *value) return (*env)->NewStringUTF(env, value);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
            (*env)->NewStringUTF(env, "lionvpn.base.url"), (*env)->NewStringUTF(env, DEFAULT_BASE_URL));
}

/* Decodes nothing: the stub server sends plain JSON, and the input is returned as it came. */
JNIEXPORT jstring JNICALL Java_com_obdelix_lionvpn_utils_Bridge_aesDecrypt(JNIEnv *env, jobject self, jstring text) {
    return text;
}

JNIEXPORT jboolean JNICALL Java_com_obdelix_lionvpn_utils_Bridge_isDebuggerAttached(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_obdelix_lionvpn_utils_Bridge_isHooked(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_obdelix_lionvpn_utils_Bridge_isDeviceRooted(JNIEnv *env, jobject self) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_obdelix_lionvpn_utils_Bridge_isDeviceSecure(JNIEnv *env, jobject self) { return JNI_TRUE; }
JNIEXPORT jint JNICALL Java_com_obdelix_lionvpn_utils_Bridge_getSecurityStatus(JNIEnv *env, jobject self) { return 0; }
