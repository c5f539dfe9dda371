/*
 * Stand-in for the device's EGL (the display, its configs, contexts and window surfaces), which
 * the host (Robolectric) does not provide: javax.microedition.khronos.egl.EGLContext is loaded
 * outside Robolectric's sandbox, so the natives of the host's com.google.android.gles_jni.EGLImpl
 * and GLImpl are left unbound. When AdaApplication loads gl-android, this binds them to plain
 * handles: every call succeeds and nothing is drawn.
 */
#include <jni.h>

static jboolean ok(JNIEnv *env, jobject self) { return JNI_TRUE; }
static jboolean ok1(JNIEnv *env, jobject self, jobject a) { return JNI_TRUE; }
static jboolean ok2(JNIEnv *env, jobject self, jobject a, jobject b) { return JNI_TRUE; }
static jboolean ok4(JNIEnv *env, jobject self, jobject a, jobject b, jobject c, jobject d) { return JNI_TRUE; }
static void none(JNIEnv *env, jclass cls) { }
static jint success(JNIEnv *env, jobject self) { return 0x3000; /* EGL_SUCCESS */ }
static jlong handle1(JNIEnv *env, jobject self, jobject a) { return 1; }
static jlong handle4(JNIEnv *env, jobject self, jobject a, jobject b, jobject c, jobject d) { return 1; }

static jboolean initialize(JNIEnv *env, jobject self, jobject display, jintArray version) {
    if (version != NULL && (*env)->GetArrayLength(env, version) >= 2) {
        jint v[2] = {1, 4};
        (*env)->SetIntArrayRegion(env, version, 0, 2, v);
    }
    return JNI_TRUE;
}

static jboolean choose_config(JNIEnv *env, jobject self, jobject display, jintArray attribs,
        jobjectArray configs, jint size, jintArray count) {
    jint found = 0;
    if (configs != NULL && size > 0) {
        jclass type = (*env)->FindClass(env, "com/google/android/gles_jni/EGLConfigImpl");
        jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(J)V");
        (*env)->SetObjectArrayElement(env, configs, 0, (*env)->NewObject(env, type, init, (jlong) 1));
        found = 1;
    }
    if (count != NULL) {
        (*env)->SetIntArrayRegion(env, count, 0, 1, &found);
    }
    return JNI_TRUE;
}

#define EGL "Ljavax/microedition/khronos/egl/"
static JNINativeMethod egl_methods[] = {
    {"_nativeClassInit", "()V", (void *) none},
    {"eglInitialize", "(" EGL "EGLDisplay;[I)Z", (void *) initialize},
    {"eglChooseConfig", "(" EGL "EGLDisplay;[I[" EGL "EGLConfig;I[I)Z", (void *) choose_config},
    {"eglGetError", "()I", (void *) success},
    {"eglDestroyContext", "(" EGL "EGLDisplay;" EGL "EGLContext;)Z", (void *) ok2},
    {"eglDestroySurface", "(" EGL "EGLDisplay;" EGL "EGLSurface;)Z", (void *) ok2},
    {"eglMakeCurrent", "(" EGL "EGLDisplay;" EGL "EGLSurface;" EGL "EGLSurface;" EGL "EGLContext;)Z", (void *) ok4},
    {"eglSwapBuffers", "(" EGL "EGLDisplay;" EGL "EGLSurface;)Z", (void *) ok2},
    {"eglTerminate", "(" EGL "EGLDisplay;)Z", (void *) ok1},
    {"eglReleaseThread", "()Z", (void *) ok},
    {"_eglGetDisplay", "(Ljava/lang/Object;)J", (void *) handle1},
    {"_eglCreateContext", "(" EGL "EGLDisplay;" EGL "EGLConfig;" EGL "EGLContext;[I)J", (void *) handle4},
    {"_eglCreateWindowSurface", "(" EGL "EGLDisplay;" EGL "EGLConfig;Ljava/lang/Object;[I)J", (void *) handle4},
};
static JNINativeMethod gl_methods[] = {
    {"_nativeClassInit", "()V", (void *) none},
};

/* Loads, without initialising, a class of the host's: the system class loader holds
 * javax.microedition.khronos.egl.EGLContext and the gles_jni classes it uses. */
static jclass host_class(JNIEnv *env, const char *name) {
    jclass type = (*env)->FindClass(env, "java/lang/ClassLoader");
    jobject loader = (*env)->CallStaticObjectMethod(env, type,
            (*env)->GetStaticMethodID(env, type, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
    if (loader == NULL) {
        return NULL;
    }
    return (jclass) (*env)->CallObjectMethod(env, loader,
            (*env)->GetMethodID(env, type, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
            (*env)->NewStringUTF(env, name));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_VERSION_1_6;
    }
    jclass impl = host_class(env, "com.google.android.gles_jni.EGLImpl");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    if (impl != NULL) {
        (*env)->RegisterNatives(env, impl, egl_methods, sizeof egl_methods / sizeof egl_methods[0]);
    }
    jclass gl = host_class(env, "com.google.android.gles_jni.GLImpl");
    if (gl != NULL) {
        (*env)->RegisterNatives(env, gl, gl_methods, 1);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    return JNI_VERSION_1_6;
}
