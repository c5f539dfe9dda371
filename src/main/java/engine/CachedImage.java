/*
 * Loads a packed image resource, keeps its sprite rectangles, tile definitions and draw operations
 * in memory, and uploads pixels and quad geometry to OpenGL ES 2 only when the image is first
 * drawn or prepared. load() returns the instance cached in VideoMemory or parses a new header;
 * later the pixel section is gunzipped from the resource tail into the shared VideoMemory.buffer
 * and uploaded as ETC1 or RGB/RGBA textures, and each sprite becomes one quad in GL vertex and UV
 * buffers. Drawing walks from a tile to its ops, which either recurse into other tiles or emit
 * sprite quads through the current shader; the nine-slice, tile, number and text helpers are built
 * on that path. unload() drops the CPU arrays and queues the GL handles in a static pool that
 * releasePool() or releaseShared() deletes later. All GL-touching methods share static scratch
 * arrays and buffers without locking.
 */
package engine;

import android.opengl.ETC1;
import android.opengl.GLES20;

import adapter.AdaEGL20;
import adapter.AdaResource;
import common.BufferUtil;
import common.ObjectList;
import engine.detail.BaseRenderer;
import engine.detail.CachedResource;
import engine.detail.DrawItem;
import engine.detail.VideoMemory;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

public class CachedImage	implements CachedResource {
	
	/**
	 * Reused by every image in buildBuffers: each sprite writes 8 floats (32 bytes), so 8192 bytes
	 * hold at most 256 sprites before a put overflows.
	 */
	private static ByteBuffer vertexBuffer = adapter.AdaFont.getNativeByteBuffer(8192);
	private static ByteBuffer uvBuffer = adapter.AdaFont.getNativeByteBuffer(8192);
	// GL handles of unloaded images, deleted later on the GL thread
	private static ObjectList handlePool = new ObjectList();
	/**
	 * Out-parameter for the glGen and glDelete calls; only slot 0 is read, so each generated id is
	 * copied out before the next call overwrites it.
	 */
	private static int[] scratchIds = new int[2];
	/**
	 * Holds the shorts 0..1023; sprite n uses indices 4n..4n+3, which also limits an image to 256
	 * sprites.
	 */
	private static ByteBuffer indexBuffer = adapter.AdaFont.getNativeByteBuffer(2048);
	
	/**
	 * 0 means the pixels are not uploaded yet; draw, prepare and the texture getters test for 0 to
	 * trigger ensureTextures.
	 */
	private int textureId;
	private int alphaTextureId;
	/**
	 * Formats 1 and 3 use 3-byte RGB or a single ETC1 plane, formats 0 and 1 clamp texture edges
	 * instead of repeating, and formats 0 and 2 carry a second ETC1 alpha plane when separateAlpha
	 * is set.
	 */
	private int imageFormat = 0;
	private boolean separateAlpha;
	private boolean mipmapped;
	/**
	 * Four shorts per sprite: x, y, width and height in pixels of the source image; null after
	 * unload, which makes draw do nothing.
	 */
	private short[] sourceRects;
	/**
	 * Six shorts per tile: [0] is the first index into drawOps, [3] and [4] the tile width and
	 * height, [5] the op count; [1] and [2] are not read here.
	 */
	private short[] tileRects;
	/**
	 * Seven floats per op: action, x offset, y offset, x scale, y scale, rotation and alpha.
	 */
	private float[] drawOps;
	private int width;
	private int height;
	/**
	 * Number of bytes left after the header; loadPixels skips to available() minus this to land on
	 * the pixel section.
	 */
	private int dataTailSize;
	private int vertexBufferId;
	private int uvBufferId;
	/**
	 * Frame count stamped only by load(), so an image stays unexpired only while it is loaded
	 * again every frame.
	 */
	private int lastUsed;
	private String resourceName;
	/**
	 * Bytes of the three CPU arrays, reserved with MemoryManager and released in unload; cost is
	 * the separate estimate reported to VideoMemory.
	 */
	private int memoryBytes;
	private int cost;
	/**
	 * 0 until the first draw uploads indexBuffer; releaseShared resets it so the next draw uploads
	 * it again.
	 */
	public static int sharedIndexId;

	static {
		// Sequential indices let every sprite use its four consecutive vertices without a
		// per-image index buffer.
		for (short i = 0; i < 1024; i = (short) (i + 1)) {
			indexBuffer.putShort(i);
		}
		((Buffer) indexBuffer).flip();
		sharedIndexId = 0;
	}

	/**
	 * Parses only the header and the three tables; pixels stay in the resource until loadPixels. A
	 * version other than 110 or any read error ends as EngineException code 1.
	 */
	private CachedImage(String name) {
		textureId = 0;
		this.alphaTextureId = 0;
		try (DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(name)))) {
			MemoryManager.tryReserve(4096);
			int version = stream.readInt();
			if (version != 110) {
				throw new RuntimeException("Image version error " + name);
			}
			stream.skipBytes(17);
			imageFormat = stream.readShort();
			separateAlpha = stream.readBoolean();
			mipmapped = stream.readBoolean();
			
			short rectCount = stream.readShort();
			short tileCount = stream.readShort();
			short opCount = stream.readShort();
			// 2 bytes per short and 4 per float, e.g. 10 sprites, 3 tiles and 12 ops give 80 + 36
			// + 336 = 452 bytes.
			memoryBytes = memoryBytes + rectCount * 4 * 2 + tileCount * 6 * 2 + opCount * 7 * 4;
			this.sourceRects = new short[rectCount * 4];
			for (int i = 0; i < rectCount; i++) {
				this.sourceRects[i * 4 + 0] = stream.readShort();
				this.sourceRects[i * 4 + 1] = stream.readShort();
				this.sourceRects[i * 4 + 2] = stream.readShort();
				this.sourceRects[i * 4 + 3] = stream.readShort();
			}
			
			this.tileRects = new short[tileCount * 6];
			for (int i = 0; i < tileCount; i++) {
				this.tileRects[i * 6 + 0] = stream.readShort();
				this.tileRects[i * 6 + 1] = stream.readShort();
				this.tileRects[i * 6 + 2] = stream.readShort();
				this.tileRects[i * 6 + 3] = stream.readShort();
				this.tileRects[i * 6 + 4] = stream.readShort();
				this.tileRects[i * 6 + 5] = stream.readShort();
			}
			
			this.drawOps = new float[opCount * 7];
			for (int i = 0; i < opCount; i++) {
				this.drawOps[i * 7 + 0] = stream.readFloat();
				this.drawOps[i * 7 + 1] = stream.readFloat();
				this.drawOps[i * 7 + 2] = stream.readFloat();
				this.drawOps[i * 7 + 3] = stream.readFloat();
				this.drawOps[i * 7 + 4] = stream.readFloat();
				this.drawOps[i * 7 + 5] = stream.readFloat();
				this.drawOps[i * 7 + 6] = stream.readFloat();
			}
			// Each sprite is charged 48 bytes toward its GL vertex and UV data.
			this.cost = this.cost + this.sourceRects.length / 4 * 48;
			this.width = stream.readInt();
			this.height = stream.readInt();
			
			int pixelBytes;
			// Separate-alpha data is ETC1 at half a byte per pixel: formats 1 and 3 have one plane
			// (w*h/2), the others colour plus alpha (w*h). Otherwise it is 3 or 4 bytes per pixel,
			// e.g. 256x256 RGB is 196608 bytes, or 265420 with mipmaps.
			if (separateAlpha) {
				pixelBytes = this.width * this.height / (imageFormat != 1 && imageFormat != 3 ? 1 : 2);
			} else {
				pixelBytes = (imageFormat != 1 && imageFormat != 3 ? 4 : 3) * (this.width * this.height);
			}
			// mipmap chain adds roughly a third to the pixel data
			cost = cost + (mipmapped ? pixelBytes * 135 / 100 : pixelBytes);
			// Read before close so that loadPixels can find the pixel section from the end of a
			// fresh stream.
			dataTailSize = stream.available();
			stream.close();
			
			resourceName = name;
			MemoryManager.reserve(memoryBytes);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(1, "Don't load image " + name);
		}
	}

	/**
	 * Anchors 1, 8 and 5 center horizontally, 2, 3 and 4 right-align, and any other value keeps x
	 * as the left edge; e.g. anchor 2 with width 40 returns -40.
	 */
	public static float offsetX(int anchor, float width) {
		if (anchor == 1 || anchor == 8 || anchor == 5) {
			return -width / 2.0F;
		}
		if (anchor == 2 || anchor == 3 || anchor == 4) {
			return -width;
		}
		return 0.0F;
	}

	/**
	 * The new buffer stays bound to target; limit() bytes are uploaded, so callers flip their
	 * buffers first to make limit the written length.
	 */
	public static int uploadBuffer(AdaEGL20 egl, int target, ByteBuffer buffer) {
		egl.glGenBuffers(1, scratchIds, 0);
		egl.glBindBuffer(target, scratchIds[0]);
		egl.glBufferData(target, buffer.limit(), buffer, GLES20.GL_STATIC_DRAW);
		return scratchIds[0];
	}

	/**
	 * Both branches restamp lastUsed, which is what keeps isExpired false for the current frame.
	 */
	public static CachedImage load(String path) {
		CachedImage image = (CachedImage) VideoMemory.get(path);
		if (image == null) {
			image = new CachedImage(path);
			image.lastUsed = GameCore.getFrameCount();
			VideoMemory.register(image);
		} else {
			image.lastUsed = GameCore.getFrameCount();
		}
		return image;
	}

	public static void reserveIndexBuffer() {
		VideoMemory.reserve(indexBuffer.capacity());
	}

	/**
	 * Deletes the shared index buffer only if it was created, then flushes the handles queued by
	 * unload.
	 */
	public static void releaseShared(AdaEGL20 egl) {
		if (sharedIndexId != 0) {
			scratchIds[0] = sharedIndexId;
			egl.glDeleteBuffers(1, scratchIds, 0);
			sharedIndexId = 0;
		}
		releasePool(egl);
	}

	/**
	 * Tiles 0..8 form a 3x3 grid in row order: corners keep their size, edges stretch along one
	 * axis and the center along both. Tile 0 gives the width of both side columns and the top
	 * height, tile 6 the bottom height.
	 */
	public static void drawNineSlice(AdaEGL20 egl, CachedImage image, float x, float y, float width, float height, int anchor) {
		int sw = image.getTileW(0);
		int sh = image.getTileH(0);
		int mw = image.getTileW(1);
		int sideH = image.getTileH(3);
		int midW = image.getTileW(4);
		int midH = image.getTileH(4);
		int bh = image.getTileH(6);
		float tx = x + offsetX(anchor, width);
		float ty;
		// In overlay mode the anchor offset is added to y, otherwise subtracted, because the y
		// axis points the other way.
		if (Renderer.isOverlay()) {
			ty = y + offsetY(anchor, height);
		} else {
			ty = y - offsetY(anchor, height);
		}
		// Each group is drawn only when its tile sizes are positive, which also keeps the divisors
		// of the scale factors below non-zero.
		if (sw > 0.0F && sh > 0.0F) {
			image.drawAt(egl, 0, tx, ty);
			image.drawAt(egl, 2, tx + width - sw, ty);
		}
		if (sw > 0.0F && bh > 0.0F) {
			image.drawAt(egl, 6, tx, ty + height - bh);
			image.drawAt(egl, 8, tx + width - sw, ty + height - bh);
		}
		if (sh > 0.0F && mw > 0.0F) {
			egl.pushMatrix();
			egl.translate(tx + sw, ty, 0.0F);
			// E.g. width 100, corner width 10 and edge width 20 give a scale of 80 / 20 = 4.
			egl.scale((width - sw * 2.0F) / mw, 1.0F, 1.0F);
			image.drawOps(egl, 1);
			// The x scale does not affect this translation because x is 0 and the y scale is 1.
			egl.translate(0.0F, height - bh, 0.0F);
			image.drawOps(egl, 7);
			egl.popMatrix();
		}
		if (sw > 0.0F && sideH > 0.0F) {
			egl.pushMatrix();
			egl.translate(tx, ty + sh, 0.0F);
			egl.scale(1.0F, (height - sh - bh) / sideH, 1.0F);
			image.drawOps(egl, 3);
			egl.translate(width - sw, 0.0F, 0.0F);
			image.drawOps(egl, 5);
			egl.popMatrix();
		}
		if (midW > 0.0F && midH > 0.0F) {
			egl.pushMatrix();
			egl.translate(tx + sw, ty + sh, 0.0F);
			egl.scale((width - sw * 2.0F) / midW, (height - sh - bh) / midH, 1.0F);
			image.drawOps(egl, 4);
			egl.popMatrix();
		}
	}

	/**
	 * A width or height below 1 falls back to the tile's own size; the tile is then scaled to fit
	 * the box, e.g. width 64 over a 32-wide tile gives x scale 2.
	 */
	public static void drawTile(AdaEGL20 egl, CachedImage image, int tileIndex, float x, float y, float width, float height, int anchor) {
		int srcW = image.getTileW(tileIndex);
		int srcH = image.getTileH(tileIndex);
		if (width < 1.0F) {
			width = srcW;
		}
		if (height < 1.0F) {
			height = srcH;
		}
		float tx = x + offsetX(anchor, width);
		float ty;
		if (Renderer.isOverlay()) {
			ty = y + offsetY(anchor, height);
		} else {
			ty = y - offsetY(anchor, height);
		}
		
		egl.pushMatrix();
		egl.translate(tx, ty, 0.0F);
		egl.scale(width / srcW, height / srcH, 1.0F);
		image.drawOps(egl, tileIndex);
		egl.popMatrix();
	}

	/**
	 * Anchors 7, 8 and 3 center vertically, 6, 5 and 4 offset by the full height, and any other
	 * value gives 0.
	 */
	public static float offsetY(int anchor, float height) {
		if (anchor == 7 || anchor == 8 || anchor == 3) {
			return -height / 2.0F;
		}
		if (anchor == 6 || anchor == 5 || anchor == 4) {
			return -height;
		}
		return 0.0F;
	}

	/**
	 * Each pooled entry holds {vertex, uv} buffer ids and {texture, alpha} texture ids; ids of 0
	 * are ignored by GL's delete calls.
	 */
	public static void releasePool(AdaEGL20 egl) {
		for (int i = 0; i < handlePool.size(); i++) {
			int[][] handles = (int[][]) handlePool.get(i);
			egl.glDeleteBuffers(handles[0].length, handles[0], 0);
			egl.glDeleteTextures(handles[1].length, handles[1], 0);
		}
		handlePool.clear();
	}

	// uploads ETC1 data from the shared pixel buffer
	private int uploadCompressed(AdaEGL20 egl) {
		// Reads from VideoMemory.buffer's current position and leaves it just past the data used,
		// so a second call reads the alpha plane that follows the colour plane.
		int wrapMode;
		if (imageFormat != 1 && imageFormat != 0) {
			wrapMode = GLES20.GL_REPEAT;
		} else {
			wrapMode = GLES20.GL_CLAMP_TO_EDGE;
		}
		egl.glGenTextures(1, scratchIds, 0);
		int prevTexture = egl.bindTexture(GLES20.GL_TEXTURE_2D, scratchIds[0]);
		if (!mipmapped) {
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
			// ETC1 stores 4 bits per pixel, e.g. 256x256 needs 32768 bytes.
			int blockSize = this.width * this.height / 2;
			// The position is set explicitly after the upload so the next plane starts at a known
			// offset.
			int resume = VideoMemory.buffer.position() + blockSize;
			egl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES, this.width, height, 0, blockSize, VideoMemory.buffer);
			((Buffer) VideoMemory.buffer).position(resume);
		} else {
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
			egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
			// The chain uses mipWidth for both sides, so mipmapped images are treated as square.
			// Levels below 4 pixels still take a full 4x4 block, e.g. 8x8 uses 32 + 8 + 8 + 8 = 56
			// bytes over four levels.
			int mipWidth = this.width;
			int position = VideoMemory.buffer.position();
			int level = 0;
			while (mipWidth > 0) {
				int padded = Math.max(mipWidth, 4);
				int blockSize = padded * padded / 2;
				((Buffer) VideoMemory.buffer).position(position);
				position = position + blockSize;
				egl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, ETC1.ETC1_RGB8_OES, mipWidth, mipWidth, 0, blockSize, VideoMemory.buffer);
				mipWidth /= 2;
				level++;
			}
			((Buffer) VideoMemory.buffer).position(position);
		}
		egl.bindTexture(GLES20.GL_TEXTURE_2D, prevTexture);
		return scratchIds[0];
	}

	private boolean loadPixels() {
		// The 4-bytes-per-pixel bound caps how much is decompressed, whatever the format. The
		// result is flipped so uploads read from position 0 up to the bytes written.
		int remaining = width * height * 4;
		((Buffer) VideoMemory.buffer).clear();
		MemoryManager.tryReserve(remaining);
		
		byte[] chunk = new byte[16384];
		try {
			DataInputStream stream = new DataInputStream(AdaResource.getResourceContent(resourceName));
			// Relies on available() reporting the full remaining length of a fresh stream, as the
			// constructor did.
			stream.skipBytes(stream.available() - dataTailSize);
			
			// A 4-byte int precedes the gzip stream and is discarded.
			stream.readInt();
			GZIPInputStream gzip = new GZIPInputStream(stream);
			int readSize = Math.min(chunk.length, remaining);
			// Reads 16 KB chunks until gzip reaches end of stream or the bound is used up.
			for (int bytesRead = gzip.read(chunk, 0, readSize); bytesRead > 0; bytesRead = gzip.read(chunk, 0, readSize)) {
				VideoMemory.buffer.put(chunk, 0, bytesRead);
				remaining = remaining - bytesRead;
				readSize = Math.min(chunk.length, remaining);
				if (remaining < 1) {
					break;
				}
			}
			gzip.close();
			((Buffer) VideoMemory.buffer).flip();
			return true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(4, "Don't load image " + resourceName);
		}
	}

	/**
	 * Always uses linear filtering without mipmaps; mipmapped affects only the ETC1 path and the
	 * cost estimate.
	 */
	private int uploadPlain(AdaEGL20 egl) {
		int wrapMode;
		if (imageFormat != 1 && imageFormat != 0) {
			wrapMode = GLES20.GL_REPEAT;
		} else {
			wrapMode = GLES20.GL_CLAMP_TO_EDGE;
		}
		int colorFormat;
		if (imageFormat != 1 && imageFormat != 3) {
			colorFormat = GLES20.GL_RGBA;
		} else {
			colorFormat = GLES20.GL_RGB;
		}
		egl.glGenTextures(1, scratchIds, 0);
		int prevTexture = egl.bindTexture(GLES20.GL_TEXTURE_2D, scratchIds[0]);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
		egl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
		egl.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, colorFormat, width, height, 0, colorFormat, GLES20.GL_UNSIGNED_BYTE, VideoMemory.buffer);
		egl.bindTexture(GLES20.GL_TEXTURE_2D, prevTexture);
		return scratchIds[0];
	}

	/**
	 * The colour upload must come first, since both uploads consume the shared buffer in order;
	 * formats 1 and 3 stop after one plane, which matches the constructor's w*h/2 size.
	 */
	private void ensureTextures(AdaEGL20 egl) {
		loadPixels();
		if (separateAlpha) {
			this.textureId = uploadCompressed(egl);
			if (imageFormat != 0 && imageFormat != 2) {
				return;
			}
			this.alphaTextureId = uploadCompressed(egl);
		} else {
			textureId = uploadPlain(egl);
		}
	}

	/**
	 * Builds one quad per sprite in the shared static buffers, then uploads them as this image's
	 * own GL buffers.
	 */
	private void buildBuffers(AdaEGL20 egl) {
		((Buffer) vertexBuffer).clear();
		((Buffer) uvBuffer).clear();
		for (int i = 0; i < sourceRects.length; i += 4) {
			float sx = sourceRects[i + 0];
			float sy = sourceRects[i + 1];
			float sw = sourceRects[i + 2];
			float sh = sourceRects[i + 3];
			// Corners go (0,0), (0,h), (w,h), (w,0) in pixels, so scaling the matrix scales the
			// sprite directly.
			vertexBuffer.putFloat(0.0F);
			vertexBuffer.putFloat(0.0F);
			vertexBuffer.putFloat(0.0F);
			vertexBuffer.putFloat(sh);
			vertexBuffer.putFloat(sw);
			vertexBuffer.putFloat(sh);
			vertexBuffer.putFloat(sw);
			vertexBuffer.putFloat(0.0F);
			// Texture coordinates are normalized by the full image size, e.g. x 32 and width 32 on
			// a 128-wide image give u 0.25 to 0.5.
			float u0 = sx / width;
			float v0 = sy / height;
			float u1 = (sx + sw) / width;
			float v1 = (sy + sh) / height;
			uvBuffer.putFloat(u0);
			uvBuffer.putFloat(v0);
			uvBuffer.putFloat(u0);
			uvBuffer.putFloat(v1);
			uvBuffer.putFloat(u1);
			uvBuffer.putFloat(v1);
			uvBuffer.putFloat(u1);
			uvBuffer.putFloat(v0);
		}
		
		((Buffer) vertexBuffer).flip();
		((Buffer) uvBuffer).flip();
		vertexBufferId = uploadBuffer(egl, GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		uvBufferId = uploadBuffer(egl, GLES20.GL_ARRAY_BUFFER, uvBuffer);
	}

	public int getSourceX(int spriteIndex) {
		return sourceRects[spriteIndex * 4 + 0];
	}

	/**
	 * A tile index past the table, or an unloaded image, draws nothing.
	 */
	public void drawOps(AdaEGL20 egl, int tileIndex) {
		if (tileRects != null) {
			int base = tileIndex * 6;
			if (base < tileRects.length) {
				int start = tileRects[base + 0];
				// The start value is already a float index into drawOps, not an op number, so only
				// the count is multiplied by 7.
				int end = start + tileRects[base + 5] * 7;
				
				for (int i = start; i < end; i += 7) {
					// negative action refers to another tile, otherwise a sprite
					int action = (int) drawOps[i + 0];
					int offsetX = (int) drawOps[i + 1];
					int offsetY = (int) drawOps[i + 2];
					float scaleX = drawOps[i + 3];
					float scaleY = drawOps[i + 4];
					float rotation = drawOps[i + 5];
					float alpha = drawOps[i + 6];
					float[] color = egl.getColor();
					float prevAlpha = color[3];
					// Ops are skipped when either their own alpha or the current colour alpha is
					// below 0.01; otherwise alpha multiplies in, e.g. 0.5 over 0.8 gives 0.4, and
					// is restored afterwards.
					if (!(alpha < 0.01F) && !(prevAlpha < 0.01F)) {
						if (alpha < 1.0F) {
							color[3] = color[3] * alpha;
							egl.setColor(color);
						}
						
						// Translation, rotation about z, then scale, all undone by the pop so ops
						// do not affect each other.
						egl.pushMatrix();
						if (offsetX != 0 || offsetY != 0) {
							egl.translate(offsetX, offsetY, 0.0F);
						}
						if (rotation != 0.0F) {
							egl.rotate(rotation, 0.0F, 0.0F, 1.0F);
						}
						if (scaleX != 1.0F || scaleY != 1.0F) {
							egl.scale(scaleX, scaleY, 1.0F);
						}
						
						// Action -1 means tile 0, -2 tile 1, and so on; 0 or more is a sprite
						// index passed to draw.
						if (action < 0) {
							drawOps(egl, -action - 1);
						} else {
							draw(egl, action);
						}
						if (alpha < 1.0F) {
							color[3] = prevAlpha;
							egl.setColor(color);
						}
						
						egl.popMatrix();
					}
				}
			}
		}
	}

	/**
	 * The matrix is pushed only for a non-zero offset, which saves a push and pop for draws at the
	 * origin.
	 */
	public void drawAt(AdaEGL20 egl, int tileIndex, float x, float y) {
		boolean needTransform;
		if (x == 0.0F && y == 0.0F) {
			needTransform = false;
		} else {
			needTransform = true;
		}
		if (needTransform) {
			egl.pushMatrix();
			egl.translate(x, y, 0.0F);
		}
		// In deferring mode the tile is queued rather than drawn now.
		if (Renderer.isDeferring()) {
			Renderer.queueDrawTile(egl, this, tileIndex);
		} else {
			drawOps(egl, tileIndex);
		}
		if (needTransform) {
			egl.popMatrix();
		}
	}

	/**
	 * Tiles 0..9 are digit glyphs and tile 0's size sets the spacing for every glyph. digits[0]
	 * holds the digit count and the digits start at index 2.
	 */
	public void drawNumber(AdaEGL20 egl, int number, int showSign, int spacing, float x, float y, int anchor) {
		char[] digits = BufferUtil.toDigits(number);
		char length = digits[0];
		int stride = getTileW(0) + spacing;
		// E.g. 42 with tile width 10 and spacing 2: stride 12, anchor width 2 * 12 - 2 = 22.
		float cursorX = x + offsetX(anchor, (length + (number < 0 ? 1 : 0)) * stride - spacing);
		float cursorY;
		if (Renderer.isOverlay()) {
			cursorY = y + offsetY(anchor, getTileH(0));
		} else {
			cursorY = y - offsetY(anchor, getTileH(0));
		}
		if (showSign == 1) {
			// With showSign 1, tile 10 (negative) or tile 11 (not negative) is drawn before the
			// digits, but the width used for anchoring adds a slot only for negative numbers.
			drawAt(egl, number < 0 ? 10 : 11, cursorX, cursorY);
			cursorX += stride;
		}
		for (int i = 0; i < length; i++) {
			// Subtracting '0' (48) turns each digit character into its tile index.
			drawAt(egl, digits[i + 2] - 48, cursorX, cursorY);
			cursorX += stride;
		}
	}

	/**
	 * A null text draws nothing. The anchor width counts every character, including ones skipped
	 * for having no tile.
	 */
	public void drawText(AdaEGL20 egl, String text, int spacing, float x, float y, int anchor) {
		if (text != null) {
			// Index of the last tile, used to reject characters past the table.
			int maxTiles = tileRects.length / 6 - 1;
			int length = text.length();
			int stride = getTileW(0) + spacing;
			float cursorX = x + offsetX(anchor, length * stride - spacing);
			float cursorY;
			if (Renderer.isOverlay()) {
				cursorY = y + offsetY(anchor, getTileH(0));
			} else {
				cursorY = y - offsetY(anchor, getTileH(0));
			}
			
			for (int i = 0; i < length; i++) {
				// '0'..'9' map to tiles 0..9 and ':' and ';' to 10 and 11; lowercase letters go
				// through the second step, e.g. 'a' gives 49 - 37 = 12, while uppercase letters
				// end negative and are skipped.
				int tile = text.charAt(i) - 48;
				if (tile > 11) {
					tile = tile - 37;
				}
				if (tile >= 0 && tile <= maxTiles) {
					drawAt(egl, tile, cursorX, cursorY);
					cursorX += stride;
				}
			}
		}
	}

	public int getWidth() {
		return this.width;
	}

	public int getSourceY(int spriteIndex) {
		return sourceRects[spriteIndex * 4 + 1];
	}

	/**
	 * Draws one sprite quad, creating on first use the shared index buffer, the textures and the
	 * vertex buffers. Does nothing while BaseRenderer.isSkinned() or after unload.
	 */
	public void draw(AdaEGL20 egl, int localIndex) {
		BaseRenderer renderer = ShaderManager.getCurrentShader();
		if (!BaseRenderer.isSkinned() && sourceRects != null) {
			if (sharedIndexId == 0) {
				sharedIndexId = uploadBuffer(egl, GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			}
			if (textureId == 0) {
				ensureTextures(egl);
			}
			if (vertexBufferId == 0) {
				buildBuffers(egl);
			}
			
			DrawItem item = BufferUtil.nextDrawItem();
			item.texture = textureId;
			item.secondTexture = alphaTextureId;
			item.positionBuffer = vertexBufferId;
			item.texCoordBuffer = uvBufferId;
			item.indexBuffer = sharedIndexId;
			// Byte offset into the shared indices: 4 shorts of 2 bytes per sprite.
			item.indexOffset = localIndex * 8;
			renderer.drawQuadrangleItem(egl, item, alphaTextureId > 0);
		}
	}

	public int getHeight() {
		return height;
	}

	public int getSourceW(int spriteIndex) {
		return sourceRects[spriteIndex * 4 + 2];
	}

	/**
	 * Uploads everything eagerly, first flushing handles queued by earlier unloads; returns this
	 * for chaining.
	 */
	public CachedImage prepare(AdaEGL20 egl) {
		if (textureId == 0) {
			releasePool(egl);
			ensureTextures(egl);
			buildBuffers(egl);
		}
		return this;
	}

	public int getSpriteCount() {
		return sourceRects != null ? sourceRects.length / 4 : 0;
	}

	public int getSourceH(int spriteIndex) {
		return sourceRects[spriteIndex * 4 + 3];
	}

	/**
	 * Uploads only the textures on demand, not the vertex buffers.
	 */
	public int getTextureId(AdaEGL20 egl) {
		if (textureId == 0) {
			ensureTextures(egl);
		}
		return textureId;
	}

	public int getTileCount() {
		return tileRects != null ? tileRects.length / 6 : 0;
	}

	public int getTileW(int tileIndex) {
		return tileRects[tileIndex * 6 + 3];
	}

	public int getAlphaTextureId(AdaEGL20 egl) {
		if (textureId == 0) {
			ensureTextures(egl);
		}
		return this.alphaTextureId;
	}

	@Override
	public boolean equals(Object object) {
		String other = (String) object;
		// Casts the argument to String, so it matches a resource name rather than another
		// CachedImage.
		return resourceName.equals(other);
	}

	public int getTileH(int tileIndex) {
		return tileRects[tileIndex * 6 + 4];
	}

	/**
	 * Becomes true once the frame count moves past the last load() call.
	 */
	@Override
	public boolean isExpired() {
		return lastUsed < GameCore.getFrameCount();
	}

	/**
	 * Reports the GPU estimate from the constructor, not memoryBytes.
	 */
	@Override
	public int getMemorySize() {
		return cost;
	}

	/**
	 * GL handles cannot be deleted here without a context, so they are queued for releasePool.
	 * Texture and buffer ids keep their old values, but draw stops once sourceRects is null.
	 */
	@Override
	public void unload() {
		if (sourceRects != null) {
			// Queued only while the arrays exist, so a second unload does not queue the same
			// handles twice.
			handlePool.append(new int[][] {{vertexBufferId, uvBufferId}, {textureId, alphaTextureId}});
		}
		sourceRects = null;
		tileRects = null;
		drawOps = null;
		MemoryManager.release(memoryBytes);
		memoryBytes = 0;
		cost = 0;
	}

}
