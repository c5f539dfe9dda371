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
        projection.mult(modelView, inverse).invert();
        float nx = (sx - viewport[0]) * 2f / viewport[2] - 1;
        float ny = 1 - (sy - viewport[1]) * 2f / viewport[3];
        unproject(nx, ny, -1, origin);
        unproject(nx, ny, 1, far);
        direction.set(far).sub(origin).normalize();
    }

    private static void unproject(float nx, float ny, float nz, Vector3 out) {
        Matrix m = inverse;
        float w = m.m30 * nx + m.m31 * ny + m.m32 * nz + m.m33;
        out.set(nx, ny, nz);
        m.transform(out).mult(1f / w);
    }
}
