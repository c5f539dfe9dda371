/*
 * Static JNI bindings for two OpenGL ES draw calls; the native library loads when the class
 * initializes.
 */
package ext;

public class GLES20 {

    static {
        System.loadLibrary("gl-android");
    }

    private GLES20() {
    }

    public native static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset);
    public native static void glDrawElements(int mode, int count, int type, int indices);
}
