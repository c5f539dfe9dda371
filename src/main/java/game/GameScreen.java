/*
 * Sets up the game's engine callbacks. The capture hook turns a raw frame into a PNG saved as
 * "screenshot.png". The state factory builds a ScriptScene for the states "Start" and "Game". The
 * pre-paint hook rebuilds the shader set when the "Quality" setting changes. When "Debug" is set,
 * the post-paint hook draws counters from the script context, run info, the state stack and memory
 * as a text overlay.
 */
package game;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaEGL20;
import adapter.AdaResource;

import android.graphics.Bitmap;

import engine.EngineException;
import engine.GameCore;
import engine.GameSettings;
import engine.MemoryManager;
import engine.ScriptBridge;
import engine.ScriptContext;
import engine.ShaderManager;
import engine.TextRenderer;
import engine.detail.VideoMemory;

import shader.BaseShader;
import shader.BrightShader;
import shader.GrayShader;
import shader.OutlineFogShader;
import shader.OutlineShader;

import java.io.ByteArrayOutputStream;

import javax.microedition.khronos.opengles.GL10;

public class GameScreen extends GameCore
{
	public AdaApplication app;
	
	public GameScreen(AdaApplication appInterface, AdaContext context)
	{
		super(appInterface, context);
		app = appInterface;
	}
	
	@Override
	public void onFrameCaptured(int width, int height, byte[] pixels)
	{
		int s, argb, rgb;

		// Reserves one four-byte slot per pixel, the same size as the incoming buffer, before the
		// bitmap and stream are allocated.
		MemoryManager.tryReserve(width * height * 4);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(width * height * 4);
		
		// Holds a single row, which is filled and pushed with setPixels for each y, so a full
		// width*height int array is never allocated.
		int[] pixs = new int[width];
		
		for (int y = 0; y < height; y++)
		{
			// Each pixel takes four bytes, so row y starts at y*width*4; for width 100, row 2
			// starts at byte 800.
			s = y * width * 4;
			
			for (int x = 0; x < width; x++)
			{
				// Alpha is forced to opaque, and the first three bytes become red, green and blue
				// in that order.
				argb = 0xFF000000;
				
				rgb = pixels[s++] & 0xFF;
				argb |= rgb << 16;

				rgb = pixels[s++] & 0xFF;
				argb |= rgb << 8;

				rgb = pixels[s++] & 0xFF;
				argb |= rgb;

				// Steps over the fourth byte of each pixel, so its value never reaches the bitmap.
				s++;
				
				pixs[x] = argb;
			}
			
			bitmap.setPixels(pixs, 0, width, 0, y, width, 1);
		}
		
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		// The bitmap is freed right after encoding because only the PNG bytes are kept.
		bitmap.recycle();
		
		AdaResource.setFileContent("screenshot.png", bytes.toByteArray(), false);
	}

	@Override
	public boolean isPausable()
	{
		return false;
	}

	@Override
	public String getInitialState()
	{
		return "Start";
	}

	@Override
	public ScriptBridge createState(String stateName)
	{
		if (stateName.equals("Start"))
		{
			// ScriptScene reads "sceneScript" in its constructor, so this must be set before the
			// scene is created; "Game" keeps whatever script is already stored.
			GameSettings.setString("sceneScript", "start.cs");
			return new ScriptScene(this);
		}
		else if (stateName.equals("Game"))
		{
			return new ScriptScene(this);
		}
		else
		{
			// Any other name fails with engine error code 2.
			throw new EngineException(2, "Invalid stage " + stateName);
		}
	}
	
	@Override
	public void onPrepaint(AdaEGL20 egl)
	{
		int quality = GameSettings.getInt("Quality");
		
		// Shaders are rebuilt only when the stored variant differs from the setting, so a steady
		// quality costs one comparison per frame.
		if (ShaderManager.getShaderVariant() != quality)
		{
			ShaderManager.release(egl);
			ShaderManager.setShaderVariant(quality);
			
			// The three sets differ only in their "default" shader; "bright" and "gray" are the
			// same in each.
			switch (quality)
			{
			case 0:
				ShaderManager.registerShader("default", new BaseShader());
				ShaderManager.registerShader("bright", new BrightShader());
				ShaderManager.registerShader("gray", new GrayShader());
				break;
			case 1:
				ShaderManager.registerShader("default", new OutlineShader());
				ShaderManager.registerShader("bright", new BrightShader());
				ShaderManager.registerShader("gray", new GrayShader());
				break;
			case 2:
				ShaderManager.registerShader("default", new OutlineFogShader());
				ShaderManager.registerShader("bright", new BrightShader());
				ShaderManager.registerShader("gray", new GrayShader());
				break;
			}
		}
	}

	@Override
	public void onPostpaint(AdaEGL20 egl)
	{
		if (GameSettings.getBoolean("Debug"))
		{
			egl.useOrthoProjection();
			egl.loadIdentity();
			egl.setTopRender(true);
			egl.glDepthMask(false);
			egl.glEnable(GL10.GL_BLEND);
			egl.setAddBlend(false);

			egl.stopMask();

			TextRenderer text = TextRenderer.getInstance();
			
			if (text != null)
			{
				text.applyState(18, 1, 0, 0);
				
				text.drawIdAt(egl, ScriptContext.getStepCount(), 2.0f, 108, 0);
				
				int[] info = context.getRunInfo();
				
				text.drawIdAt(egl, info[0], 2.0f, 126, 0);
				text.drawIdAt(egl, info[1], 2.0f, 144, 0);
				text.drawIdAt(egl, info[2], 2.0f, 162, 0);
				
				// Shows one more than the size of the state stack.
				text.drawIdAt(egl, stateStack.size() + 1, 2.0f, 198, 0);
				text.drawIdAt(egl, ScriptContext.contextCount(), 2.0f, 216, 0);
				text.drawIdAt(egl, VideoMemory.available(), 2.0f, 252, 0);
				text.drawIdAt(egl, MemoryManager.getBudget(), 2.0f, 270, 0);
			}
		}
	}
}
