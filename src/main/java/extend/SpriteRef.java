package extend;

import engine.CachedImage;

/**
 * A script's handle on an image file: the path, the tile index drawn by default, the style
 * (spacing of number and text draws) and whether it is used as a text sprite.
 */
public class SpriteRef {
	public String path;
	public int index;
	public int style;
	/**
	 * index is the tile drawn when no other is given; text marks a sprite used for text.
	 */
	public boolean text;

	public SpriteRef(String path, int index, int style, boolean text) {
		this.path = path;
		this.index = index;
		this.style = style;
		this.text = text;
	}

	// Looked up through the image cache on each call, so an unloaded image is loaded again.
	public CachedImage image() {
		return CachedImage.load(path);
	}
}
