/* Stand-in for the native library stonepass_android: each NDKInterface native method is forwarded to the same-named static method of stubs.NativeSdk. */
#include <jni.h>

#define FN(name) Java_com_teltevio_stonepass_libstonepass_1sdk_NDKInterface_##name
#define CTX "Landroid/content/Context;"
#define STR "Ljava/lang/String;"

/* FindClass inside a native method uses the class loader of NDKInterface, so the stand-in class
 * is found in the same loader as the app (Robolectric's sandbox included). A failed lookup leaves
 * its Java exception pending, which the caller then receives. */
static jmethodID target(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "stubs/NativeSdk");
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define CALL_STR(name, sig, ...) \
    jclass c; jmethodID m = target(env, &c, name, sig); \
    return m ? (jstring) (*env)->CallStaticObjectMethod(env, c, m, __VA_ARGS__) : NULL;

JNIEXPORT jint JNICALL FN(SSInit)(JNIEnv *env, jobject self, jobject ctx, jstring path) {
    jclass c; jmethodID m = target(env, &c, "SSInit", "(" CTX STR ")I");
    return m ? (*env)->CallStaticIntMethod(env, c, m, ctx, path) : -1;
}

JNIEXPORT jstring JNICALL FN(SSGetDUID)(JNIEnv *env, jobject self, jobject ctx) {
    CALL_STR("SSGetDUID", "(" CTX ")" STR, ctx)
}

JNIEXPORT jstring JNICALL FN(StonePASS)(JNIEnv *env, jobject self, jobject ctx, jstring str) {
    CALL_STR("StonePASS", "(" CTX STR ")" STR, ctx, str)
}

JNIEXPORT jstring JNICALL FN(SSInitializeMotp)(JNIEnv *env, jobject self, jobject ctx, jstring mdn, jstring errorPath) {
    CALL_STR("SSInitializeMotp", "(" CTX STR STR ")" STR, ctx, mdn, errorPath)
}

JNIEXPORT jstring JNICALL FN(SSRegisterMotpPin)(JNIEnv *env, jobject self, jobject ctx, jstring pin) {
    CALL_STR("SSRegisterMotpPin", "(" CTX STR ")" STR, ctx, pin)
}

JNIEXPORT jstring JNICALL FN(SSSaveUserInfo)(JNIEnv *env, jobject self, jobject ctx, jstring userName, jstring userInfo, jstring pwd) {
    CALL_STR("SSSaveUserInfo", "(" CTX STR STR STR ")" STR, ctx, userName, userInfo, pwd)
}

JNIEXPORT jstring JNICALL FN(SSGenerateMotp)(JNIEnv *env, jobject self, jobject ctx, jstring userName, jstring pin, jstring currentTime) {
    CALL_STR("SSGenerateMotp", "(" CTX STR STR STR ")" STR, ctx, userName, pin, currentTime)
}

JNIEXPORT jstring JNICALL FN(SSGenerateAuthCodeData)(JNIEnv *env, jobject self, jobject ctx, jstring pin, jstring motp, jstring maxUsageCount) {
    CALL_STR("SSGenerateAuthCodeData", "(" CTX STR STR STR ")" STR, ctx, pin, motp, maxUsageCount)
}

JNIEXPORT jstring JNICALL FN(SSGetKeypadValue)(JNIEnv *env, jobject self, jobject ctx, jstring keypad) {
    CALL_STR("SSGetKeypadValue", "(" CTX STR ")" STR, ctx, keypad)
}

JNIEXPORT jboolean JNICALL FN(SSTrustFacetID)(JNIEnv *env, jobject self, jobject ctx, jstring facetId, jstring appId) {
    jclass c; jmethodID m = target(env, &c, "SSTrustFacetID", "(" CTX STR STR ")Z");
    return m ? (*env)->CallStaticBooleanMethod(env, c, m, ctx, facetId, appId) : JNI_FALSE;
}
