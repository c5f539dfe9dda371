package ext;

/**
 * A rotation quaternion (x, y, z, w); new ones are the identity. set, nlerp and
 * fromAngleNormalAxis change this one and return it.
 */
public class Quaternion {

    public float x, y, z, w = 1;

    public Quaternion set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quaternion set(Quaternion q) {
        return set(q.x, q.y, q.z, q.w);
    }

    /** Rotation by angle (radians) about a unit axis. */
    public Quaternion fromAngleNormalAxis(float angle, float ax, float ay, float az) {
        float s = (float) Math.sin(angle * 0.5);
        return set(ax * s, ay * s, az * s, (float) Math.cos(angle * 0.5));
    }

    /**
     * Normalized linear blend toward q along the shorter arc: t = 0 keeps this, t = 1 gives q.
     */
    public Quaternion nlerp(Quaternion q, float t) {
        float u = 1 - t;
        // A negative dot means q lies on the far arc; blending toward -q, the same rotation, takes
        // the shorter one.
        float v = (x * q.x + y * q.y + z * q.z + w * q.w) < 0 ? -t : t;
        set(u * x + v * q.x, u * y + v * q.y, u * z + v * q.z, u * w + v * q.w);
        // The blend falls short of unit length. For unit inputs it stays at least about 0.707, so
        // len is never zero.
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        return set(x / len, y / len, z / len, w / len);
    }

    /** Writes this rotation into the 3x3 part of m and returns m. */
    public Matrix toRotationMatrix(Matrix m) {
        m.setRotation(this);
        return m;
    }
}
