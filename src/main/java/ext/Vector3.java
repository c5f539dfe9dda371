package ext;

/**
 * A 3D vector; set, add, sub, mult, cross and normalize change this vector and return it.
 */
public class Vector3 {

    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 set(Vector3 v) {
        return set(v.x, v.y, v.z);
    }

    public Vector3 add(Vector3 v) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vector3 sub(Vector3 v) {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 mult(float s) {
        return set(x * s, y * s, z * s);
    }

    public Vector3 cross(Vector3 v) {
        // Reads the old x, y and z for all three components before storing; crossing a vector with
        // itself gives zero.
        return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public Vector3 normalize() {
        // A zero-length vector divides by zero and every component becomes NaN.
        return mult(1f / (float) Math.sqrt(x * x + y * y + z * z));
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public float distance(Vector3 v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
