/*
 * A scene object that accumulates elapsed time on each update and, when rendered, builds a
 * particle emitter from static emitter state and queues it with that elapsed time at the given
 * position.
 */
package extend;

import engine.GameCore;
import engine.ParticleEmitter;
import engine.Renderer;
import engine.ScriptContext;

public class AnimatedSprite extends SceneObject {
	public int elapsed;
	public int frameCount;
	public String stamp;

	public AnimatedSprite(String assetName) {
		// Drops the last three characters and parses the rest as the frame count, so "12abc"
		// yields 12; shorter or non-numeric names throw.
		frameCount = Integer.parseInt(assetName.substring(0, assetName.length() - 3));
		stamp = String.valueOf(System.nanoTime());
	}

	public ParticleEmitter createFrame() {
		// The emitter is fetched only after both static parameters are set, and release and reset
		// run only after it has been taken.
		ParticleEmitter.setParam(stamp, 0, 0);
		ParticleEmitter.setFrame(frameCount);

		ParticleEmitter emitter = ParticleEmitter.getDefault();
		ParticleEmitter.release();
		ParticleEmitter.reset();

		return emitter;
	}

	@Override
	public void render(ScriptContext newListener, int posX, int posY, int posZ) {
		Renderer.queueParticles(createFrame(), elapsed, posX, posY, posZ);
	}

	@Override
	public boolean update() {
		elapsed += GameCore.getFrameRate();
		return false;
	}
}
