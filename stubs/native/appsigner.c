/* Stand-in for the app's native library appsigner (data/security/NativeSigner): values from settings, no decoding; signs with HMAC-SHA256. */
#include <jni.h>
#include <stdlib.h>

/* Env variable, else system property, else the fallback (as encryptionlib does for the base URL). */
static jstring setting(JNIEnv *env, const char *var, const char *prop, const char *fallback) {
    const char *value = getenv(var);
    if (value && *value) return (*env)->NewStringUTF(env, value);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, prop), (*env)->NewStringUTF(env, fallback));
}

JNIEXPORT jstring JNICALL Java_com_obdelix_lionvpn_data_security_NativeSigner_nativeBaseUrl(JNIEnv *env, jclass cls) {
    return setting(env, "LIONVPN_BASE_URL", "lionvpn.base.url", "http://127.0.0.1:8085");
}

JNIEXPORT jstring JNICALL Java_com_obdelix_lionvpn_data_security_NativeSigner_nativeApiKey(JNIEnv *env, jclass cls) {
    return setting(env, "LIONVPN_API_KEY", "lionvpn.api.key", "");
}

/* Lower-case hex HMAC-SHA256 of the bytes with the key LIONVPN_SIGN_KEY / lionvpn.sign.key (javax.crypto.Mac); no key set → "". */
JNIEXPORT jstring JNICALL Java_com_obdelix_lionvpn_data_security_NativeSigner_nativeSignCanonical(JNIEnv *env, jclass cls, jbyteArray data) {
    jstring key = setting(env, "LIONVPN_SIGN_KEY", "lionvpn.sign.key", "");
    if ((*env)->GetStringUTFLength(env, key) == 0) return key;
    jstring alg = (*env)->NewStringUTF(env, "HmacSHA256");
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jbyteArray keyBytes = (jbyteArray) (*env)->CallObjectMethod(env, key, (*env)->GetMethodID(env, str, "getBytes", "()[B"));
    jclass specCls = (*env)->FindClass(env, "javax/crypto/spec/SecretKeySpec");
    jobject spec = (*env)->NewObject(env, specCls, (*env)->GetMethodID(env, specCls, "<init>", "([BLjava/lang/String;)V"), keyBytes, alg);
    jclass macCls = (*env)->FindClass(env, "javax/crypto/Mac");
    jobject mac = (*env)->CallStaticObjectMethod(env, macCls, (*env)->GetStaticMethodID(env, macCls, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/Mac;"), alg);
    if ((*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallVoidMethod(env, mac, (*env)->GetMethodID(env, macCls, "init", "(Ljava/security/Key;)V"), spec);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jbyteArray sum = (jbyteArray) (*env)->CallObjectMethod(env, mac, (*env)->GetMethodID(env, macCls, "doFinal", "([B)[B"), data);
    jbyte raw[32];
    char hex[65];
    (*env)->GetByteArrayRegion(env, sum, 0, 32, raw);
    for (int i = 0; i < 32; i++) {
        hex[2 * i] = "0123456789abcdef"[(raw[i] >> 4) & 15];
        hex[2 * i + 1] = "0123456789abcdef"[raw[i] & 15];
    }
    hex[64] = 0;
    return (*env)->NewStringUTF(env, hex);
}
