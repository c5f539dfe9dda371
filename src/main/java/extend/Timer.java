package extend;

import adapter.AdaEGL20;

import common.IntStack;
import common.ObjectList;

import engine.CachedImage;
import engine.GestureQueue;
import engine.detail.ScriptValue;

import ext.Vector3;

/**
 * A script button, queued each frame through Renderer.queueTimer. On replay it draws its image
 * tile, if it has one, and tests the last touch point against its area in the current transform
 * (top-left at the queued point, or placed by the anchor for a sized button). The button that
 * takes a press holds the touch (current()) until it is released; a release inside it is a click.
 */
public class Timer {
	/**
	 * At most one button holds the touch at a time, across all buttons.
	 */
	private static Timer current;
	private static String pressedImage;
	private static int pressedIndex;

	public String image;
	public int index;
	public int width;
	public int height;
	public int anchor;
	public boolean enabled = true;
	private boolean pressed;
	private int state;
	private IntStack items = new IntStack();

	public Timer(String image, int index) {
		setItem(image, index);
	}

	public Timer(int width, int height, int anchor) {
		this.width = width;
		this.height = height;
		this.anchor = anchor;
	}

	public static Timer current() {
		return current;
	}

	// Image tile drawn over the button that holds the touch; a null image draws none.
	public static void setPressedImage(String image, int index) {
		pressedImage = image;
		pressedIndex = index;
	}

	public static void reset() {
		if (current != null) {
			current.pressed = false;
			// Clears the holder's state so that it reports neither a press nor a click afterwards.
			current.state = 0;
		}
		current = null;
	}

	// Lets go of the touch once it is up, even when the holding button is no longer drawn.
	static void release() {
		if (GestureQueue.getState() == 0) {
			current = null;
		}
	}

	public void setItem(String image, int index) {
		this.image = image;
		this.index = index;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled && current == this) {
			reset();
		}
	}

	public void setItems(ObjectList list) {
		items.clear();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				// Each entry must be a ScriptValue; any other type throws ClassCastException.
				items.push(((ScriptValue) list.get(i)).getNumber());
			}
		}
	}

	public IntStack getItems() {
		return items;
	}

	/**
	 * Returns 0 when idle, 1 while pressed and 2 once after a click; a script that does not run in
	 * front gets 0.
	 */
	public int advance(boolean active) {
		int result = active ? state : 0;
		// A click is cleared even when not active, so a script that is not in front never sees it.
		if (state == 2) {
			state = 0;
		}
		return result;
	}

	public void draw(AdaEGL20 egl, int x, int y) {
		float left = x;
		float top = y;
		float w = width;
		float h = height;
		if (image != null) {
			CachedImage tiles = CachedImage.load(image);
			tiles.drawAt(egl, index, x, y);
			w = tiles.getTileW(index);
			h = tiles.getTileH(index);
		} else {
			// Only sized buttons use the anchor; an image button's area starts at (x, y) and takes
			// its tile's size.
			left += CachedImage.offsetX(anchor, w);
			top += CachedImage.offsetY(anchor, h);
		}

		// A disabled button still draws its tile but never takes or reports the touch.
		if (!enabled) {
			return;
		}
		Vector3 local = Light.touchPoint(egl);
		// Left and top edges are inside, right and bottom are not.
		boolean inside = local.x >= left && local.x < left + w && local.y >= top && local.y < top + h;
		if (GestureQueue.getState() != 0) {
			// Only a press that starts inside, while no button holds the touch, takes it. Sliding
			// onto another button does not.
			if (inside && !pressed && current == null) {
				current = this;
				pressed = true;
			}
			if (pressed) {
				state = 1;
			}
		} else if (pressed) {
			pressed = false;
			// A release inside gives a click (2), outside gives idle (0).
			state = inside ? 2 : 0;
		}

		if (pressed && pressedImage != null) {
			CachedImage.load(pressedImage).drawAt(egl, pressedIndex, x, y);
		}
	}
}
