/*
 * Stand-in for the native library gl-android (ext/GLES20.java's two natives).
 * The device build binds a GL renderer here; this plain stand-in hands each call on to the
 * host's android.opengl.GLES20 offset overloads (Robolectric's GL stand-in under the tests).
 */
#include <jni.h>

static void call_gles(JNIEnv *env, const char *name, const char *sig, jvalue *args) {
    jclass gles = (*env)->FindClass(env, "android/opengl/GLES20");
    if (gles == NULL) {
        return;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, gles, name, sig);
    if (m != NULL) {
        (*env)->CallStaticVoidMethodA(env, gles, m, args);
    }
    (*env)->DeleteLocalRef(env, gles);
}

JNIEXPORT void JNICALL Java_ext_GLES20_glVertexAttribPointer(JNIEnv *env, jclass cls, jint indx, jint size,
        jint type, jboolean normalized, jint stride, jint offset) {
    jvalue args[6];
    args[0].i = indx;
    args[1].i = size;
    args[2].i = type;
    args[3].z = normalized;
    args[4].i = stride;
    args[5].i = offset;
    call_gles(env, "glVertexAttribPointer", "(IIIZII)V", args);
}

JNIEXPORT void JNICALL Java_ext_GLES20_glDrawElements(JNIEnv *env, jclass cls, jint mode, jint count, jint type,
        jint indices) {
    jvalue args[4];
    args[0].i = mode;
    args[1].i = count;
    args[2].i = type;
    args[3].i = indices;
    call_gles(env, "glDrawElements", "(IIII)V", args);
}
