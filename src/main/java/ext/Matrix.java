package ext;

/**
 * A 4x4 float matrix. Fields are named m(row)(column) and act on column vectors, so the
 * translation is m03, m13, m23. A new matrix is the identity. Operations change this matrix and
 * return it unless they name another target.
 */
public class Matrix {

    public float m00, m01, m02, m03;
    public float m10, m11, m12, m13;
    public float m20, m21, m22, m23;
    public float m30, m31, m32, m33;

    public Matrix() {
        loadIdentity();
    }

    public Matrix loadIdentity() {
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = m30 = m31 = m32 = 0;
        m00 = m11 = m22 = m33 = 1;
        return this;
    }

    public Matrix fromMatrix(Matrix m) {
        m00 = m.m00;
        m01 = m.m01;
        m02 = m.m02;
        m03 = m.m03;
        m10 = m.m10;
        m11 = m.m11;
        m12 = m.m12;
        m13 = m.m13;
        m20 = m.m20;
        m21 = m.m21;
        m22 = m.m22;
        m23 = m.m23;
        m30 = m.m30;
        m31 = m.m31;
        m32 = m.m32;
        m33 = m.m33;
        return this;
    }

    /** Reads 16 floats at offset o, column by column when columnMajor (GL order), else row by row. */
    public Matrix fromArray(float[] f, int o, boolean columnMajor) {
        // a steps between columns and b between rows: column-major puts m01 at o+4 and m10 at o+1,
        // row-major the reverse.
        int a = columnMajor ? 4 : 1, b = columnMajor ? 1 : 4;
        m00 = f[o];
        m01 = f[o + a];
        m02 = f[o + 2 * a];
        m03 = f[o + 3 * a];
        m10 = f[o + b];
        m11 = f[o + b + a];
        m12 = f[o + b + 2 * a];
        m13 = f[o + b + 3 * a];
        m20 = f[o + 2 * b];
        m21 = f[o + 2 * b + a];
        m22 = f[o + 2 * b + 2 * a];
        m23 = f[o + 2 * b + 3 * a];
        m30 = f[o + 3 * b];
        m31 = f[o + 3 * b + a];
        m32 = f[o + 3 * b + 2 * a];
        m33 = f[o + 3 * b + 3 * a];
        return this;
    }

    /** Writes 16 floats at offset o, column by column when columnMajor (as glUniformMatrix4fv takes them). */
    public void toFloatArray(float[] f, int o, boolean columnMajor) {
        // Mirrors fromArray, so writing and reading back with the same flag restores the matrix.
        int a = columnMajor ? 4 : 1, b = columnMajor ? 1 : 4;
        f[o] = m00;
        f[o + a] = m01;
        f[o + 2 * a] = m02;
        f[o + 3 * a] = m03;
        f[o + b] = m10;
        f[o + b + a] = m11;
        f[o + b + 2 * a] = m12;
        f[o + b + 3 * a] = m13;
        f[o + 2 * b] = m20;
        f[o + 2 * b + a] = m21;
        f[o + 2 * b + 2 * a] = m22;
        f[o + 2 * b + 3 * a] = m23;
        f[o + 3 * b] = m30;
        f[o + 3 * b + a] = m31;
        f[o + 3 * b + 2 * a] = m32;
        f[o + 3 * b + 3 * a] = m33;
    }

    /** this = this * b. */
    public Matrix mult(Matrix b) {
        return mult(b, this);
    }

    /** dest = this * b; dest may be this or b. */
    public Matrix mult(Matrix b, Matrix dest) {
        // All sixteen results are computed before any field is stored, which is what lets dest be
        // this or b.
        float t00 = m00 * b.m00 + m01 * b.m10 + m02 * b.m20 + m03 * b.m30;
        float t01 = m00 * b.m01 + m01 * b.m11 + m02 * b.m21 + m03 * b.m31;
        float t02 = m00 * b.m02 + m01 * b.m12 + m02 * b.m22 + m03 * b.m32;
        float t03 = m00 * b.m03 + m01 * b.m13 + m02 * b.m23 + m03 * b.m33;
        float t10 = m10 * b.m00 + m11 * b.m10 + m12 * b.m20 + m13 * b.m30;
        float t11 = m10 * b.m01 + m11 * b.m11 + m12 * b.m21 + m13 * b.m31;
        float t12 = m10 * b.m02 + m11 * b.m12 + m12 * b.m22 + m13 * b.m32;
        float t13 = m10 * b.m03 + m11 * b.m13 + m12 * b.m23 + m13 * b.m33;
        float t20 = m20 * b.m00 + m21 * b.m10 + m22 * b.m20 + m23 * b.m30;
        float t21 = m20 * b.m01 + m21 * b.m11 + m22 * b.m21 + m23 * b.m31;
        float t22 = m20 * b.m02 + m21 * b.m12 + m22 * b.m22 + m23 * b.m32;
        float t23 = m20 * b.m03 + m21 * b.m13 + m22 * b.m23 + m23 * b.m33;
        float t30 = m30 * b.m00 + m31 * b.m10 + m32 * b.m20 + m33 * b.m30;
        float t31 = m30 * b.m01 + m31 * b.m11 + m32 * b.m21 + m33 * b.m31;
        float t32 = m30 * b.m02 + m31 * b.m12 + m32 * b.m22 + m33 * b.m32;
        float t33 = m30 * b.m03 + m31 * b.m13 + m32 * b.m23 + m33 * b.m33;
        dest.m00 = t00;
        dest.m01 = t01;
        dest.m02 = t02;
        dest.m03 = t03;
        dest.m10 = t10;
        dest.m11 = t11;
        dest.m12 = t12;
        dest.m13 = t13;
        dest.m20 = t20;
        dest.m21 = t21;
        dest.m22 = t22;
        dest.m23 = t23;
        dest.m30 = t30;
        dest.m31 = t31;
        dest.m32 = t32;
        dest.m33 = t33;
        return dest;
    }

    /** Applies the 3x3 part (rotation and scale, no translation) to v. */
    public Vector3 mult(Vector3 v) {
        // All three arguments are evaluated before set stores them, so v supplies its old x, y and
        // z to each row.
        return v.set(m00 * v.x + m01 * v.y + m02 * v.z, m10 * v.x + m11 * v.y + m12 * v.z,
                m20 * v.x + m21 * v.y + m22 * v.z);
    }

    /** Applies the 3x4 affine part to the point v; the last row is not used (no w divide). */
    public Vector3 transform(Vector3 v) {
        // mult(v) has already rewritten v, so v.x here is the turned value the translation is
        // added to.
        return mult(v).set(v.x + m03, v.y + m13, v.z + m23);
    }

    public Matrix invert() {
        float a0 = m00 * m11 - m01 * m10, a1 = m00 * m12 - m02 * m10, a2 = m00 * m13 - m03 * m10;
        float a3 = m01 * m12 - m02 * m11, a4 = m01 * m13 - m03 * m11, a5 = m02 * m13 - m03 * m12;
        float b0 = m20 * m31 - m21 * m30, b1 = m20 * m32 - m22 * m30, b2 = m20 * m33 - m23 * m30;
        float b3 = m21 * m32 - m22 * m31, b4 = m21 * m33 - m23 * m31, b5 = m22 * m33 - m23 * m32;
        // d is one over the determinant, built from 2x2 minors of the top rows (a0..a5) and bottom
        // rows (b0..b5). A determinant of 0 makes d infinite and fills the result with infinities
        // or NaN.
        float d = 1f / (a0 * b5 - a1 * b4 + a2 * b3 + a3 * b2 - a4 * b1 + a5 * b0);
        float t00 = m11 * b5 - m12 * b4 + m13 * b3, t01 = -m01 * b5 + m02 * b4 - m03 * b3;
        float t02 = m31 * a5 - m32 * a4 + m33 * a3, t03 = -m21 * a5 + m22 * a4 - m23 * a3;
        float t10 = -m10 * b5 + m12 * b2 - m13 * b1, t11 = m00 * b5 - m02 * b2 + m03 * b1;
        float t12 = -m30 * a5 + m32 * a2 - m33 * a1, t13 = m20 * a5 - m22 * a2 + m23 * a1;
        float t20 = m10 * b4 - m11 * b2 + m13 * b0, t21 = -m00 * b4 + m01 * b2 - m03 * b0;
        float t22 = m30 * a4 - m31 * a2 + m33 * a0, t23 = -m20 * a4 + m21 * a2 - m23 * a0;
        float t30 = -m10 * b3 + m11 * b1 - m12 * b0, t31 = m00 * b3 - m01 * b1 + m02 * b0;
        float t32 = -m30 * a3 + m31 * a1 - m32 * a0, t33 = m20 * a3 - m21 * a1 + m22 * a0;
        // Every t value comes from the old entries, so overwriting the fields in place is fine.
        m00 = t00 * d;
        m01 = t01 * d;
        m02 = t02 * d;
        m03 = t03 * d;
        m10 = t10 * d;
        m11 = t11 * d;
        m12 = t12 * d;
        m13 = t13 * d;
        m20 = t20 * d;
        m21 = t21 * d;
        m22 = t22 * d;
        m23 = t23 * d;
        m30 = t30 * d;
        m31 = t31 * d;
        m32 = t32 * d;
        m33 = t33 * d;
        return this;
    }

    /** this = this * scale(x, y, z): scales the first three columns; the translation stays. */
    public Matrix scale(float x, float y, float z) {
        // Scales whole columns, row 3 included; scale(2, 2, 2) on the identity gives a diagonal of
        // 2, 2, 2, 1.
        m00 *= x;
        m10 *= x;
        m20 *= x;
        m30 *= x;
        m01 *= y;
        m11 *= y;
        m21 *= y;
        m31 *= y;
        m02 *= z;
        m12 *= z;
        m22 *= z;
        m32 *= z;
        return this;
    }

    public Matrix setTranslation(float x, float y, float z) {
        m03 = x;
        m13 = y;
        m23 = z;
        return this;
    }

    public Vector3 getTranslation(Vector3 v) {
        return v.set(m03, m13, m23);
    }

    /** Sets the 3x3 part to the rotation of q; the translation stays. */
    public Matrix setRotation(Quaternion q) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        // Exact only for a unit quaternion; any other length mixes a scale into the result. Row 3
        // and column 3 are untouched.
        m00 = 1 - 2 * (y * y + z * z);
        m01 = 2 * (x * y - z * w);
        m02 = 2 * (x * z + y * w);
        m10 = 2 * (x * y + z * w);
        m11 = 1 - 2 * (x * x + z * z);
        m12 = 2 * (y * z - x * w);
        m20 = 2 * (x * z - y * w);
        m21 = 2 * (y * z + x * w);
        m22 = 1 - 2 * (x * x + y * y);
        return this;
    }

    /**
     * Sets the 3x3 part to Rz * Ry * Rx (x turned first) for angles in degrees; the translation
     * stays. getRotation reads the same angles back.
     */
    public Matrix setRotation(float ax, float ay, float az) {
        double x = Math.toRadians(ax), y = Math.toRadians(ay), z = Math.toRadians(az);
        float sx = (float) Math.sin(x), cx = (float) Math.cos(x);
        float sy = (float) Math.sin(y), cy = (float) Math.cos(y);
        float sz = (float) Math.sin(z), cz = (float) Math.cos(z);
        m00 = cz * cy;
        m01 = cz * sy * sx - sz * cx;
        m02 = cz * sy * cx + sz * sx;
        m10 = sz * cy;
        m11 = sz * sy * sx + cz * cx;
        m12 = sz * sy * cx - cz * sx;
        // Example: ay = 90 gives m20 = -1.
        m20 = -sy;
        m21 = cy * sx;
        m22 = cy * cx;
        return this;
    }

    /** The Euler angles of setRotation(ax, ay, az), in degrees, with the scale taken out. */
    public Vector3 getRotation(Vector3 v) {
        // Column lengths come first so that the scale can be divided out of each entry; a
        // zero-length column gives NaN.
        getScale(v);
        float sx = v.x, sy = v.y, sz = v.z;
        // Rounding can push m20 / sx just past 1, where asin would return NaN.
        float ay = (float) Math.asin(Math.max(-1, Math.min(1, -m20 / sx)));
        // At ay = 90 or -90, m21 and m22 are 0, so atan2 gives 0 and the turn about x comes back
        // folded into az.
        float ax = (float) Math.atan2(m21 / sy, m22 / sz);
        float az = (float) Math.atan2(m10 / sx, m00 / sx);
        return v.set((float) Math.toDegrees(ax), (float) Math.toDegrees(ay), (float) Math.toDegrees(az));
    }

    /** The lengths of the first three columns. */
    public Vector3 getScale(Vector3 v) {
        return v.set((float) Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20),
                (float) Math.sqrt(m01 * m01 + m11 * m11 + m21 * m21),
                (float) Math.sqrt(m02 * m02 + m12 * m12 + m22 * m22));
    }

    public Vector3 getScale() {
        return getScale(new Vector3());
    }

    /** The view matrix of an eye at e looking at c with up u, as gluLookAt builds it. */
    public Matrix lookAt(float ex, float ey, float ez, float cx, float cy, float cz, float ux, float uy, float uz) {
        // f is forward, s = f x up is the side axis, and u = s x f rebuilds up so all three are
        // perpendicular. An up parallel to f makes s zero and NaN.
        Vector3 f = new Vector3(cx - ex, cy - ey, cz - ez).normalize();
        Vector3 s = new Vector3(f.x, f.y, f.z).cross(new Vector3(ux, uy, uz)).normalize();
        Vector3 u = new Vector3(s.x, s.y, s.z).cross(f);
        m00 = s.x;
        m01 = s.y;
        m02 = s.z;
        // Translation is minus the dot of each axis with the eye, so the eye maps to the origin.
        m03 = -(s.x * ex + s.y * ey + s.z * ez);
        m10 = u.x;
        m11 = u.y;
        m12 = u.z;
        m13 = -(u.x * ex + u.y * ey + u.z * ez);
        // Forward maps to -z, where GL cameras look.
        m20 = -f.x;
        m21 = -f.y;
        m22 = -f.z;
        m23 = f.x * ex + f.y * ey + f.z * ez;
        m30 = m31 = m32 = 0;
        m33 = 1;
        return this;
    }

    /** The projection of glFrustum, or of glOrtho when ortho is true. */
    public Matrix fromFrustum(float l, float r, float b, float t, float n, float f, boolean ortho) {
        // Each branch writes only some entries; the identity supplies the rest. Equal l and r, b
        // and t, or n and f divide by zero.
        loadIdentity();
        if (ortho) {
            m00 = 2 / (r - l);
            m11 = 2 / (t - b);
            m22 = -2 / (f - n);
            // Example: ortho over l = 0, r = 100 gives m00 = 0.02 and m03 = -1.
            m03 = -(r + l) / (r - l);
            m13 = -(t + b) / (t - b);
            m23 = -(f + n) / (f - n);
        } else {
            m00 = 2 * n / (r - l);
            m11 = 2 * n / (t - b);
            m02 = (r + l) / (r - l);
            m12 = (t + b) / (t - b);
            m22 = -(f + n) / (f - n);
            m23 = -2 * f * n / (f - n);
            // Puts -z into w so that the later w divide gives the perspective.
            m32 = -1;
            m33 = 0;
        }
        return this;
    }
}
