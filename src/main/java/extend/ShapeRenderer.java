/*
 * Draws lines, rectangles, arcs and polylines with the current shader by filling native float
 * buffers with 2D vertices and drawing from client memory. Arcs reuse a unit circle built once by
 * initCircleBuffer. Each arc is placed with a pushed translate, rotate and scale, then the matrix
 * is popped. The other shapes rewrite one shared 1024-byte buffer on every call. Every draw method
 * returns early without drawing when the renderer reports skinning.
 */
package extend;

import adapter.AdaEGL20;

import android.opengl.GLES20;

import common.BufferUtil;
import common.ObjectList;

import engine.MemoryManager;
import engine.ShaderManager;
import engine.detail.BaseRenderer;
import engine.detail.ScriptValue;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ShapeRenderer {
	/**
	 * The centre and 361 rim points of 2 floats take 362 * 8 = 2896 bytes, exactly 1448 * 2.
	 */
	private static ByteBuffer circleBuffer = adapter.AdaFont.getNativeByteBuffer(1448 * 2);
	/**
	 * 1024 bytes hold 256 floats. A polyline can therefore pass at most 256 numbers (128 points),
	 * and more would overflow the buffer.
	 */
	private static ByteBuffer vertexBuffer = adapter.AdaFont.getNativeByteBuffer(256 * 4);

	/**
	 * Must run before drawArc. It reserves both buffers' sizes with the memory manager and writes
	 * the centre followed by unit-circle points from 0° to 360° in 1° steps.
	 */
	public static void initCircleBuffer() {
		MemoryManager.reserve(circleBuffer.capacity());
		MemoryManager.reserve(vertexBuffer.capacity());

		circleBuffer.putFloat(0);
		circleBuffer.putFloat(0);

		for (int a = 0; a <= 360; ++a) {
			double heading = Math.toRadians(a);
			circleBuffer.putFloat((float) Math.cos(heading));
			circleBuffer.putFloat((float) Math.sin(heading));
		}
		((Buffer) circleBuffer).flip();
	}

	public static void drawLine(AdaEGL20 gl, float startX, float startY, float endX, float endY) {
		BaseRenderer renderer = ShaderManager.getCurrentShader();
		if (BaseRenderer.isSkinned()) {
			return;
		}

		((Buffer) vertexBuffer).clear();
		vertexBuffer.putFloat(startX);
		vertexBuffer.putFloat(startY);
		vertexBuffer.putFloat(endX);
		vertexBuffer.putFloat(endY);
		((Buffer) vertexBuffer).flip();

		// Draws one line of 2 vertices.
		renderer.drawFromClientMemory(gl, vertexBuffer, GLES20.GL_LINES, 0, 2);
	}

	public static void drawRect(AdaEGL20 gl, float x, float y, float width, float height, int method) {
		BaseRenderer renderer = ShaderManager.getCurrentShader();
		if (BaseRenderer.isSkinned()) {
			return;
		}

		((Buffer) vertexBuffer).clear();
		// Corners run counter-clockwise from the top-right, which works with the caller's
		// primitive, such as a fan or a line loop.
		vertexBuffer.putFloat(x + width);
		vertexBuffer.putFloat(y + height);
		vertexBuffer.putFloat(x);
		vertexBuffer.putFloat(y + height);
		vertexBuffer.putFloat(x);
		vertexBuffer.putFloat(y);
		vertexBuffer.putFloat(x + width);
		vertexBuffer.putFloat(y);
		((Buffer) vertexBuffer).flip();

		renderer.drawFromClientMemory(gl, vertexBuffer, method, 0, 4);
	}

	public static void drawArc(AdaEGL20 gl, int x, int y, int radius, int rotation, int segments, int method) {
		BaseRenderer renderer = ShaderManager.getCurrentShader();
		if (BaseRenderer.isSkinned()) {
			return;
		}

		gl.pushMatrix();

		gl.translate(x, y, 0);
		gl.rotate(rotation, 0, 0, 1);
		gl.scale(radius, radius, 1);

		// The segment count is made positive and capped at 360. A fan uses the centre plus cnt + 1
		// rim points, so 90 segments draw 92 vertices covering 0° to 90°.
		int cnt = Math.min(360, Math.abs(segments));
		// A line strip skips the center vertex
		if (method != GLES20.GL_LINE_STRIP)
			renderer.drawFromClientMemory(gl, circleBuffer, method, 0, cnt + 2);
		else
			renderer.drawFromClientMemory(gl, circleBuffer, method, 1, cnt + 1);

		gl.popMatrix();
	}

	public static void drawPolyline(AdaEGL20 gl, ObjectList vertices, int method) {
		BaseRenderer renderer = ShaderManager.getCurrentShader();
		if (BaseRenderer.isSkinned()) {
			return;
		}

		((Buffer) vertexBuffer).clear();
		for (int i = 0; i < vertices.size(); ++i) {
			vertexBuffer.putFloat(((ScriptValue) vertices.get(i)).getNumber());
		}
		((Buffer) vertexBuffer).flip();

		// Numbers are read as x,y pairs, so an odd count leaves the last number unused.
		renderer.drawFromClientMemory(gl, vertexBuffer, method, 0, vertices.size() / 2);
	}
}
