package ext;

/**
 * A ray with an origin and a unit direction.
 */
public class Ray {

    public final Vector3 origin = new Vector3();
    public final Vector3 direction = new Vector3(0, 0, -1);

    private static final Matrix inverse = new Matrix();
    private static final Vector3 far = new Vector3();

    /**
     * The ray through the screen pixel (sx, sy), y counted from the top-left corner: it starts on
     * the near plane and points toward the far plane. viewport is the GL viewport (x, y, width,
     * height); the pixel row sy counts down from its top.
     */
    public void fromScreen(Matrix projection, Matrix modelView, int[] viewport, int sx, int sy) {
        // The inverse of projection * modelView maps device coordinates back to the space
        // modelView takes. The shared static is overwritten on each call.
        projection.mult(modelView, inverse).invert();
        // Example: viewport (0, 0, 800, 600) with sx = 400 gives nx = 0, and sy = 0 gives ny = 1,
        // the top edge.
        float nx = (sx - viewport[0]) * 2f / viewport[2] - 1;
        float ny = 1 - (sy - viewport[1]) * 2f / viewport[3];
        // nz = -1 is the near plane and 1 the far plane in GL device coordinates.
        unproject(inverse, nx, ny, -1, origin);
        unproject(inverse, nx, ny, 1, far);
        direction.set(far).sub(origin).normalize();
    }

    /** Sets out to the device point (nx, ny, nz) through the inverse, w divided, and returns it. */
    public static Vector3 unproject(Matrix inverse, float nx, float ny, float nz, Vector3 out) {
        // w is taken from nx, ny and nz before transform overwrites out.
        float w = inverse.m30 * nx + inverse.m31 * ny + inverse.m32 * nz + inverse.m33;
        return inverse.transform(out.set(nx, ny, nz)).mult(1f / w);
    }
}
