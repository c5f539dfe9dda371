package extend;

import adapter.AdaEGL20;

import engine.GestureQueue;

import ext.Matrix;
import ext.Vector3;

/**
 * A script hit box: an area of width and height centered on an offset, queued through
 * Renderer.queueLight (the z and depth that scripts give are not used). When its queued command
 * replays, the last touch point is mapped into the box's local space through the inverse of the
 * current view-model matrix; the last box drawn under a held touch becomes current() until the
 * next render.
 */
public class Light {
	/**
	 * Shared scratch values: the vector touchPoint returns is overwritten by the next call.
	 */
	private static final Matrix inverse = new Matrix();
	private static final Vector3 point = new Vector3();
	private static Light current;

	public int handle;
	public float x;
	public float y;
	public float width;
	public float height;

	public Light(int handle, float x, float y, float z, int size) {
		this(handle, x, y, z, size, size, size);
	}

	public Light(int handle, float x, float y, float z, int width, int height, int depth) {
		this.handle = handle;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public static Light current() {
		return current;
	}

	// Called before each render, so current() names only a box drawn under the touch in that
	// render.
	static void clear() {
		current = null;
	}

	/**
	 * Maps the last touch point into the local space of the current view-model matrix; the local
	 * point is left in the returned vector.
	 */
	static Vector3 touchPoint(AdaEGL20 egl) {
		inverse.fromMatrix(egl.getViewModelMatrix());
		inverse.invert();
		// transform applies only the 3x4 part of the inverse, with no w divide.
		point.set(GestureQueue.getLastX(), GestureQueue.getLastY(), 0.0F);
		return inverse.transform(point);
	}

	public void draw(AdaEGL20 egl, int offsetX, int offsetY, int offsetZ) {
		if (GestureQueue.getState() != 0) {
			Vector3 local = touchPoint(egl);
			// Edges count as inside; width 20 accepts points within 10 of the center. z is
			// ignored.
			if (Math.abs(local.x - (offsetX + x)) <= width / 2.0F
					&& Math.abs(local.y - (offsetY + y)) <= height / 2.0F) {
				// Later draws overwrite earlier ones, so the last box drawn under the touch wins.
				current = this;
			}
		}
	}
}
