/*
 * Holds a perspective camera (eye, target, up vector, field of view and clip planes) and turns it
 * into projection and view matrices for the renderer. Apply sets the projection and view on the GL
 * adapter, and applyFrustum builds a combined frustum matrix. Load and saveState exchange the same
 * nine-number script array, in the same index order. The view matrix, the zoom factor and the
 * derived sine value are static, so every camera shares them, and the last camera applied sets
 * them.
 */
package extend;

import adapter.AdaEGL20;

import common.ObjectList;

import engine.detail.BaseRenderer;
import engine.detail.ScriptValue;

import ext.Matrix;
import ext.Vector3;

public class Camera {
	private static Matrix viewMatrix = new Matrix();
	/**
	 * Set only by apply: the sine of half the zoomed field of view, divided by 1000. With fov 35
	 * and zoom 1 this is sin(17.5°)/1000, about 0.0003.
	 */
	private static float sinHalfFov = 0;
	/**
	 * A multiplier on fov in both apply and applyFrustum; it is not part of the saved state.
	 */
	private static float zoom = 1;

	private Vector3 eye, center, up;
	public float fov, nearPlane, farPlane;

	public Camera() {
		eye = new Vector3();
		center = new Vector3();
		up = new Vector3();

		reset();
	}

	public static float getSinHalfFov() {
		return sinHalfFov;
	}

	public static void setZoom(float value) {
		zoom = value;
	}

	private static void computeSinHalfFov(float fov) {
		sinHalfFov = (float) Math.sin(Math.toRadians(fov / 2)) / 1000;
	}

	public void setClipPlanes(float near, float far) {
		nearPlane = near;
		farPlane = far;
	}

	public void setLookAt(float cx, float cy, float cz, float dx, float dy, float dz) {
		eye.set(cx, cy, cz);
		center.set(dx, dy, dz);
	}

	public void apply(AdaEGL20 gl) {
		gl.usePerspectiveProjection(fov * zoom, nearPlane, farPlane);
		BaseRenderer.setVec3Arg(gl, eye.x, eye.y, eye.z);
		viewMatrix.lookAt(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
		gl.setViewMatrix(viewMatrix);
		gl.loadIdentity();

		computeSinHalfFov(fov * zoom);
	}

	/**
	 * Array layout: index 0 is fov, 1 and 2 are the near and far planes, 3 to 5 are the eye, and 6
	 * to 8 are the look-at point. This matches the order saveState writes.
	 */
	public void load(ScriptValue v) {
		ObjectList args = v.getArray();
		setLookAt(((ScriptValue) args.get(3)).getNumber(), ((ScriptValue) args.get(4)).getNumber(), ((ScriptValue) args.get(5)).getNumber(),
				((ScriptValue) args.get(6)).getNumber(), ((ScriptValue) args.get(7)).getNumber(), ((ScriptValue) args.get(8)).getNumber());
		setClipPlanes(((ScriptValue) args.get(1)).getNumber(), ((ScriptValue) args.get(2)).getNumber());
		setFov(((ScriptValue) args.get(0)).getNumber());
	}

	public void applyFrustum(Matrix frustum, float halfWidth, float halfHeight) {
		viewMatrix.lookAt(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);

		// Half-height of the near plane. With near 10, fov 35 and zoom 1, tan(17.5°) is about
		// 0.315, which gives a top of about 3.15. Right scales this by the aspect ratio
		// halfWidth/halfHeight.
		float top = nearPlane * (float) Math.tan(Math.toRadians(fov * zoom / 2));
		float right = halfWidth / halfHeight * top;

		frustum.fromFrustum(-right, right, -top, top, nearPlane, farPlane, false);
		// Multiplies the projection frustum by the freshly computed view matrix, so the caller
		// receives both in one matrix.
		frustum.mult(viewMatrix);
	}

	public void accept(CompositeSprite sprite) {
		sprite.getAnimation().sampleTransform(this, sprite.frame, sprite.time);
	}

	public void reset() {
		eye.set(0, 0, 10);
		center.set(0, 0, 0);
		up.set(0, 1, 0);

		fov = 35;
		nearPlane = 10;
		farPlane = 10000;
	}

	public void setFov(float fov) {
		this.fov = fov;
	}

	public ObjectList saveState() {
		ObjectList state = new ObjectList();
		// Each value is cast to int, so fractional positions or angles are truncated when they are
		// saved.
		state.add(new ScriptValue((int) fov));
		state.add(new ScriptValue((int) nearPlane));
		state.add(new ScriptValue((int) farPlane));
		state.add(new ScriptValue((int) eye.x));
		state.add(new ScriptValue((int) eye.y));
		state.add(new ScriptValue((int) eye.z));
		state.add(new ScriptValue((int) center.x));
		state.add(new ScriptValue((int) center.y));
		state.add(new ScriptValue((int) center.z));
		return state;
	}
}
