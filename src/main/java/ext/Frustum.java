/*
 * Derives six clipping planes from a 4x4 matrix and tests spheres against them. fromMatrix must
 * run before check: fresh planes have zero normals and constants, so check accepts every sphere
 * with a non-negative radius.
 */
package ext;

public class Frustum {

    private Vector3[] normal = new Vector3[6];
    private float[] constant = new float[6];

    public Frustum() {
        for (int i = 0; i < 6; i++) {
            normal[i] = new Vector3();
        }
    }

    private void normalize(int i) {
        Vector3 v  = normal[i];
        // Scales the normal and constant by the inverse normal length so plane values are true
        // signed distances, comparable with a radius; a zero normal gives an infinite scale.
        float value = (float) (1d/Math.sqrt(v.x*v.x + v.y*v.y + v.z*v.z));
        v.x *= value;
        v.y *= value;
        v.z *= value;
        constant[i] *= value;

    }

    public boolean check(Vector3 pos, float radius) {
        for (int i = 0; i < 6; i++) {
            // A sphere is rejected only when its centre lies more than radius behind some plane;
            // touching or straddling spheres pass.
            if ((normal[i].dot(pos) + constant[i]) < -radius) {
                return false;
            }
        }
        return true;
    }

    public void fromMatrix(Matrix matrix) {
        // Each plane is the fourth matrix row plus or minus one other row: the third row for
        // planes 0 and 1, the first for 2 and 3, and the second for 4 and 5.
        normal[0].x = matrix.m30 + matrix.m20;
        normal[0].y = matrix.m31 + matrix.m21;
        normal[0].z = matrix.m32 + matrix.m22;
        constant[0] = matrix.m33 + matrix.m23;
        normalize(0);

        normal[1].x = matrix.m30 - matrix.m20;
        normal[1].y = matrix.m31 - matrix.m21;
        normal[1].z = matrix.m32 - matrix.m22;
        constant[1] = matrix.m33 - matrix.m23;
        normalize(1);

        normal[2].x = matrix.m30 + matrix.m00;
        normal[2].y = matrix.m31 + matrix.m01;
        normal[2].z = matrix.m32 + matrix.m02;
        constant[2] = matrix.m33 + matrix.m03;
        normalize(2);

        normal[3].x = matrix.m30 - matrix.m00;
        normal[3].y = matrix.m31 - matrix.m01;
        normal[3].z = matrix.m32 - matrix.m02;
        constant[3] = matrix.m33 - matrix.m03;
        normalize(3);

        normal[4].x = matrix.m30 - matrix.m10;
        normal[4].y = matrix.m31 - matrix.m11;
        normal[4].z = matrix.m32 - matrix.m12;
        constant[4] = matrix.m33 - matrix.m13;
        normalize(4);

        normal[5].x = matrix.m30 + matrix.m10;
        normal[5].y = matrix.m31 + matrix.m11;
        normal[5].z = matrix.m32 + matrix.m12;
        constant[5] = matrix.m33 + matrix.m13;
        normalize(5);
    }
}
