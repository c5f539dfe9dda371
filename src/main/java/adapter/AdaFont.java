/*
 * Draws single glyphs with an Android Paint into a small bitmap cell and uploads each into a slot
 * of one shared GL luminance-alpha atlas texture, then builds per-string vertex and texcoord GL
 * buffers from per-glyph metrics read from font.def. Atlas slots are tracked by a
 * most-recent-first doubly linked list plus charMap and a stack of free slot ids. When every slot
 * is taken, a quarter of them is evicted and clear is set, and cached string buffers are then
 * deleted on the next checkStrMap call. getDrawData returns int[4]: texture id, vertex buffer,
 * texcoord buffer and vertex count. The static scratch buffers are shared by every instance.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class AdaFont {
	/**
	 * Upload scratch for one glyph cell, two bytes (luminance, alpha) per pixel.
	 */
	private static ByteBuffer buffer = ByteBuffer.allocate(136 * 136 * 2);
	/**
	 * Zero ARGB ints are fully transparent pixels, so writing them erases the previous glyph from
	 * the cell bitmap.
	 */
	private static int[] resetBuffer = new int[136 * 136];
	private static int[] pixels = new int[136];

	/**
	 * Each visible character writes 6 vertices of 2 floats (48 bytes), so 4096 * 6 bytes holds 512
	 * visible characters per string.
	 */
	private static ByteBuffer vBuf = getNativeByteBuffer(4096 * 6);
	private static ByteBuffer tBuf = getNativeByteBuffer(4096 * 6);

	/**
	 * Keys are Strings or CharKeys and values are int[4] draw data; the two key types never
	 * compare equal, so they coexist.
	 */
	private HashMap<Object, int[]> strMap;
	private HashMap<CharKey, Node> charMap;

	/**
	 * fontSize is the cell side, limit the slot count, top the stack pointer into free, strBuffer
	 * the visible-character budget for cached strings and curBuffer the count used so far.
	 */
	private int strBuffer, fontSize, textureID, limit, top, sourceW, sourceH, curBuffer;
	private int[] rangeArray, free;
	private char[] charBuffer;

	/**
	 * Two normalized floats per slot id: the top-left corner of that slot's cell in the atlas.
	 */
	private float[] textureData;

	private Canvas canvas;
	private Paint paint;
	private Bitmap bitmap;
	private Data[] dataArray;
	/**
	 * head is the most recently used glyph and tail the least recently used one, which is evicted
	 * first.
	 */
	private Node head, tail;
	/**
	 * Reusable lookup key; it is never stored as a map key, because stored keys are always new
	 * CharKeys.
	 */
	private CharKey key;
	private boolean clear;

	private static int[] genBuffer = new int[1];

	/**
	 * sW and sH are the atlas size in pixels; any failure loading font.def becomes a
	 * RuntimeException.
	 */
	public AdaFont(int size, int sW, int sH, int charBudget) {
		charBuffer = new char[1];
		charMap = new HashMap<CharKey, Node>();
		strMap = new HashMap<Object, int[]>();
		key = new CharKey();

		Typeface typeface = Typeface.createFromAsset(AdaResource.getContext().getAssets(), "font.bin");
		try {
			DataInputStream dis = new DataInputStream(AdaResource.getResourceContent("font.def"));
			// font.def holds an int count followed by that many range ints, then an int count
			// followed by that many Data records.
			rangeArray = new int[dis.readInt()];
			for (int i = 0; i < rangeArray.length; i++) rangeArray[i] = dis.readInt();
			dataArray = new Data[dis.readInt()];
			for (int i = 0; i < dataArray.length; i++) dataArray[i] = new Data(dis, size, sW, sH);
			dis.close();
		} catch (Exception e) {
			throw new RuntimeException("Don't load font.dat");
		}

		// The cell is 4 px larger than the text size, leaving a 2 px margin on each side that
		// getTextureID's draw offset relies on.
		fontSize = 4 + size;
		sourceW = sW;
		sourceH = sH;
		// Example: size 20 on a 512x512 atlas gives fontSize 24, 21 columns by 21 rows, so 441
		// slots.
		limit = sW / fontSize * (sH / fontSize);
		bitmap = Bitmap.createBitmap(fontSize, fontSize, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);

		paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);

		free = new int[limit];
		// Filled in descending order, so the first pop (free[--top]) yields slot 0.
		for(int i = 0; i < limit; i++) free[i] = limit - i - 1;
		top = limit;
		strBuffer = charBudget;
	}

	/**
	 * Pushes the node at the head; it must not already be in the list.
	 */
	private void appendNode(Node node) {
		if (head != null) {
			node.next = head;
			head.last = node;
			head = node;
		} else {
			head = node;
			tail = node;
		}
		charMap.put(new CharKey(node.ch), node);
	}

	private int[] bufferStr(AdaEGL20 g, String str, Object cacheKey) {
		int len = str.length();
		int idle = 0;
		float start = 0;
		// Integer division: size 15 gives a space advance of 7, not 7.5.
		float space = (fontSize - 4) / 2;

		((Buffer) vBuf).clear();
		((Buffer) tBuf).clear();

		for (int i = 0; i < len; i++) {
			char ch = str.charAt(i);
			if (ch == ' ') {
				start += space;
				idle++;
			} else if (ch < ' ') {
				idle++;
				continue;
			} else {
				int id = getTextureID(g, ch);
				Data data = getData(ch);

				// The baseline comes from dataArray[0].by; the -2 cancels the cell margin, because
				// dw and dh include 4 extra pixels.
				float x = start + data.dx - 2, y = dataArray[0].by - data.by - 2;
				float x2 = x + data.dw, y2 = y + data.dh;
				// textureData exists here because getTextureID just built the atlas if it was
				// missing.
				float tx = textureData[id * 2 + 0], ty = textureData[id * 2 + 1];
				float tx2 = tx + data.tw, ty2 = ty + data.th;

				// Two triangles cover the quad, and tBuf writes texture corners in the same order.
				vBuf.putFloat(x);  vBuf.putFloat(y);
				vBuf.putFloat(x);  vBuf.putFloat(y2);
				vBuf.putFloat(x2); vBuf.putFloat(y2);

				vBuf.putFloat(x);  vBuf.putFloat(y);
				vBuf.putFloat(x2); vBuf.putFloat(y2);
				vBuf.putFloat(x2); vBuf.putFloat(y);

				tBuf.putFloat(tx); tBuf.putFloat(ty);
				tBuf.putFloat(tx);  tBuf.putFloat(ty2);
				tBuf.putFloat(tx2); tBuf.putFloat(ty2);

				tBuf.putFloat(tx); tBuf.putFloat(ty);
				tBuf.putFloat(tx2); tBuf.putFloat(ty2);
				tBuf.putFloat(tx2); tBuf.putFloat(ty);

				start += data.cw;
			}
		}

		((Buffer) vBuf).flip();
		((Buffer) tBuf).flip();

		int[] drawData = new int[4];
		// Example: "a b\n" has len 4 and idle 2 (the space and the newline), so delta 2 gives 12
		// vertices.
		int delta = len - idle;
		drawData[0] = textureID;
		drawData[1] = buildBuffer(g, GLES20.GL_ARRAY_BUFFER, vBuf);
		drawData[2] = buildBuffer(g, GLES20.GL_ARRAY_BUFFER, tBuf);
		drawData[3] = delta * 6;
		// The test uses the count from before this string, so the string that crosses strBuffer is
		// still cached and counted; the drop waits for checkStrMap.
		if (curBuffer >= strBuffer) {
			clear = true;
		}

		strMap.put(cacheKey, drawData);
		curBuffer += delta;
		return drawData;
	}

	/**
	 * Uploads the buffer's bytes from position 0 to its limit into a new GL buffer; genBuffer is
	 * shared scratch.
	 */
	private static int buildBuffer(AdaEGL20 g, int target, ByteBuffer buffer) {
		g.glGenBuffers(1, genBuffer, 0);
		g.glBindBuffer(target, genBuffer[0]);
		g.glBufferData(target, buffer.limit(), buffer, GLES20.GL_STATIC_DRAW);
		return genBuffer[0];
	}

	/**
	 * Creates an empty sW x sH luminance-alpha texture (2 bytes per texel) and restores the
	 * texture binding that g.bindTexture returned.
	 */
	private int buildTexture(AdaEGL20 g) {
		g.glGenTextures(1, genBuffer, 0);
		int oldTexture = g.bindTexture(GLES20.GL_TEXTURE_2D, genBuffer[0]);

		g.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		g.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		g.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		g.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		ByteBuffer buffer = getNativeByteBuffer(sourceW * sourceH * 2);
		g.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, sourceW, sourceH, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, buffer);
		g.bindTexture(GLES20.GL_TEXTURE_2D, oldTexture);
		return genBuffer[0];
	}

	/**
	 * Example: with 21 columns and fontSize 24 on a 512 px atlas, slot 22 sits at column 1, row 1,
	 * so x = 24 and u = 0.046875.
	 */
	private void buildTextureBuffer(AdaEGL20 g) {
		textureID = buildTexture(g);
		int columns = sourceW / fontSize;
		textureData = new float[limit * 2];

		float[] data = this.textureData;
		for(int i = 0, j = 0; i < limit; i++) {
			float x = (i % columns) * fontSize;
			float y = (i / columns) * fontSize;
			data[j++] = x / sourceW;
			data[j++] = y / sourceH;
		}
	}

	private void clearStr(AdaEGL20 g) {
		// Deletes the two entries starting at index 1 (vertex and texcoord buffers); index 0 is
		// the shared atlas, which is left alone.
		for (int[] drawData : strMap.values()) g.glDeleteBuffers(2, drawData, 1);
		strMap.clear();
	}

	/**
	 * Example: a triple 32, 127, 0 maps 'A' (65) to dataArray[1 + 0 + 65 - 32] = dataArray[34];
	 * characters outside every range fall back to dataArray[0].
	 */
	private Data getData(int ch) {
		// rangeArray holds triples: range start, range end, base index into dataArray
		for (int i = 0; i < rangeArray.length;) {
			int min = rangeArray[i++];
			int max = rangeArray[i++];
			if (ch < min || ch >= max) { i++; continue; }
			return dataArray[1 + rangeArray[i] + ch - min];
		}
		return dataArray[0];
	}

	/**
	 * Direct buffers in native byte order, so the float puts match what GL reads.
	 */
	public static ByteBuffer getNativeByteBuffer(int size) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());
		return buffer;
	}

	/**
	 * On a hit, moves the node to the head; returns null on a miss. A node other than head implies
	 * the list has at least two nodes.
	 */
	private Node getNode(int ch) {
		Node node = charMap.get(key.setKey(ch));
		if (node != null && node != head) {
			if (node != tail) {
				// A node that is neither head nor tail has both neighbours, so both links can be
				// rewired.
				node.last.next = node.next;
				node.next.last = node.last;
			} else {
				tail = tail.last;
				tail.next = null;
			}

			node.last = null;
			node.next = head;
			head.last = node;
			head = node;
		}
		return node;
	}

	/**
	 * Builds the atlas lazily, including again after clearTexture. On a miss with every slot in
	 * use, tail nodes are evicted until at most three quarters remain; with limit 441 that evicts
	 * 110. Cached strings may then point at reused slots, so clear is set.
	 */
	private int getTextureID(AdaEGL20 g, int ch) {
		if (textureID == 0) buildTextureBuffer(g);
		Node node = getNode(ch);
		if (node != null) return node.id;

		if (charMap.size() == limit) {
			while (charMap.size() > limit - (limit >> 2)) free[top++] = removeNode().id;
			clear = true;
		}

		node = new Node(ch, free[--top]);
		appendNode(node);

		bitmap.setPixels(resetBuffer, 0, fontSize, 0, 0, fontSize, fontSize);
		charBuffer[0] = (char)ch;
		Data data = getData(ch);
		// Drawing at x = 2 - dx and baseline y = 2 + by places the glyph inside the cell's 2 px
		// margin.
		float x = 2 - data.dx, y = 2 + data.by;
		canvas.drawText(charBuffer, 0, 1, x, y, paint);

		((Buffer) buffer).clear();
		for (int i = 0; i < fontSize; i++) {
			bitmap.getPixels(pixels, 0, fontSize, 0, i, fontSize, 1);
			for (int j = 0; j < fontSize; j++) {
				int pixel = pixels[j];
				// Only the alpha coverage is kept; luminance is fixed at 0xFF, so the atlas holds
				// white glyphs shaped by alpha.
				pixel = (pixel & 0xFF000000) >>> 24;
				buffer.put((byte)0xFF);
				buffer.put((byte)pixel);
			}
		}
		((Buffer) buffer).flip();

		int columns = sourceW / fontSize;
		int id = node.id;
		int oldTexture = g.bindTexture(GLES20.GL_TEXTURE_2D, textureID);
		// The cell position uses the same column and row layout as buildTextureBuffer.
		g.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, (id % columns) * fontSize, (id / columns) * fontSize, fontSize, fontSize,
				GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, buffer);
		if (oldTexture != textureID) g.bindTexture(GLES20.GL_TEXTURE_2D, oldTexture);

		return node.id;
	}

	/**
	 * Pops the tail; callers only call it while the list is non-empty.
	 */
	private Node removeNode() {
		Node node = tail;
		if (tail != head) {
			tail = tail.last;
			tail.next = null;
		} else {
			tail = head = null;
		}

		charMap.remove(key.setKey(node.ch));
		return node;
	}

	/**
	 * Advance width in pixels, taken from the metrics without touching the atlas.
	 */
	public float charWidth(int ch) {
		return getData(ch).cw;
	}

	/**
	 * Applies a pending clear: deletes all cached string buffers and resets the budget counter, so
	 * later getDrawData calls rebuild them.
	 */
	public void checkStrMap(AdaEGL20 g) {
		if (clear)  {
			curBuffer = 0;
			clear = false;
			clearStr(g);
		}
	}

	/**
	 * Resets the slots and the free stack to their initial state and flushes strings at once; the
	 * next glyph request rebuilds the atlas.
	 */
	public void clearTexture(AdaEGL20 g) {
		if (textureID != 0) {
			genBuffer[0] = textureID;
			g.glDeleteTextures(1, genBuffer, 0);
			textureID = 0;
		}
		charMap.clear();
		head = tail = null;
		for(int i = 0; i < limit; i++) free[i] = limit - i - 1;
		top = limit;
		clear = true;
		checkStrMap(g);
	}

	public void destroy() {
		bitmap.recycle();
	}

	public int[] getDrawData(AdaEGL20 g, int ch) {
		int[] drawData = strMap.get(key.setKey(ch));
		// On a miss, caches under a new CharKey, because the shared key would change on the next
		// lookup.
		if (drawData == null) return bufferStr(g, String.valueOf(ch), new CharKey(ch));
		return drawData;
	}

	public int[] getDrawData(AdaEGL20 g, String str) {
		int[] drawData = strMap.get(str);
		if (drawData == null) return bufferStr(g, str, str);
		return drawData;
	}

	private class CharKey {
		public CharKey() {}
		public CharKey(int ch) { this.ch = ch; }

		public int ch;

		@Override
		public boolean equals(Object o) {
			return o instanceof CharKey && ch == ((CharKey)o).ch;
		}

		@Override
		public int hashCode() {
			return ch;
		}

		public CharKey setKey(int ch) {
			this.ch = ch;
			return this;
		}
	}

	private class Data {
		/**
		 * The first boolean and float are read and discarded. Example: dw 0.5 at size 20 gives
		 * ceil(10) + 4 = 14 px, and tw = 14 / 512 = 0.02734375 on a 512 px atlas.
		 */
		public Data(DataInputStream dis, int size, float sW, float sH) throws IOException {
			dis.readBoolean();
			dis.readFloat();
			cw = dis.readFloat();
			dw = dis.readFloat();
			dh = dis.readFloat();
			by = dis.readFloat();
			dx = dis.readFloat();

			dw = (float)Math.ceil(dw * size) + 4;
			dh = (float)Math.ceil(dh * size) + 4;
			tw = dw / sW;
			th = dh / sH;
			// dx is floored and by is ceiled to whole pixels.
			dx = (float)Math.floor(dx * size);
			by = (float)Math.ceil(by * size);
			cw *= size;
		}

		public float cw, dw, dh, by, dx;
		public float tw, th;
	}

	/**
	 * List node; id is the atlas slot index, and equals compares ch only.
	 */
	private class Node {
		public Node(int ch, int id) { this.ch = ch; this.id = id; }

		public int id;
		public int ch;
		public Node last, next;

		@Override
		public boolean equals(Object o) {
			return ch == ((Node)o).ch;
		}
	}
}
