package extend;

import adapter.AdaEGL20;

import common.IntStack;
import common.ObjectList;

import engine.GameCore;
import engine.Module;
import engine.Renderer;
import engine.ScriptContext;
import engine.detail.Skeleton;

/**
 * Scene object that plays a Module: its skeleton range is the frame, and a frame set with a blend
 * time cross-fades from the pose it left. Queued through Renderer.queueEffectSprite.
 */
public class Bundle extends SceneObject {
	public String moduleName;
	/**
	 * -1 means no fade. fadeToFrame sets it to the frame being left, and update clears it when the
	 * fade ends.
	 */
	public int blendFrame = -1;
	public int blendTime;
	public int blendDuration;
	public int blendElapsed;

	public Bundle(String moduleName, int frame) {
		this.moduleName = moduleName;
		// As for ModelObject, a negative frame is stored without loading anything.
		if (frame < 0) {
			this.frame = frame;
		} else {
			setFrame(frame);
		}
	}

	public Module getModule() {
		return Module.load(moduleName);
	}

	// The list remaps the module's sub-module names when it draws.
	public void setItems(ObjectList items) {
		config = items;
	}

	@Override
	public void setFrame(int newFrame) {
		super.setFrame(newFrame);
		blendFrame = -1;
		Skeleton skeleton = getModule().getSkeleton();
		// Steps last 100 time units; a looping range drops its last step, as ModelObject does.
		duration = skeleton != null ? skeleton.getFrameCount(newFrame) * 100 : 0;
		looping = skeleton != null && skeleton.isLooping(newFrame);
		if (looping && duration > 100) {
			duration -= 100;
		}
		time = 0;
	}

	/**
	 * Sets a frame that fades in from the current pose over the given time (in the script's time
	 * unit, a hundredth of the engine's).
	 */
	@Override
	public void fadeToFrame(int newFrame, int fadeTime) {
		// Captured first because setFrame resets time and clears blendFrame.
		int fromFrame = frame;
		int fromTime = time;
		setFrame(newFrame);
		if (fromFrame >= 0 && fadeTime > 0) {
			blendFrame = fromFrame;
			blendTime = fromTime;
			// Example: fadeTime 3 gives 300 engine units.
			blendDuration = fadeTime * 100;
			blendElapsed = 0;
		}
	}

	public void draw(AdaEGL20 egl, int frame, int time, int fromFrame, int fromTime, int weight, int x, int y, int z) {
		Module module = getModule();
		Renderer.setListener(target);
		if (module.getSkeleton() == null) {
			module.drawAt(egl, x, y, z, config);
		} else if (fromFrame < 0 || weight >= 100) {
			module.drawIndexedAt(egl, frame, time, x, y, z, config);
		} else {
			module.drawOffset(egl, fromFrame, fromTime, frame, time, weight * 0.01F, x, y, z, config);
		}
	}

	@Override
	public void fill(IntStack pool, int frame, int time) {
		getModule().applyTransform(pool, frame, time);
	}

	@Override
	public void fillLooped(IntStack pool, int frame, int time, boolean force) {
		getModule().applyTransformFlag(pool, frame, time, force);
	}

	@Override
	public void render(ScriptContext newListener, int posX, int posY, int posZ) {
		// Percent of the fade elapsed. blendDuration is nonzero here, because blendFrame is set
		// only when fadeTime > 0.
		int weight = blendFrame < 0 ? 100 : blendElapsed * 100 / blendDuration;
		Renderer.queueEffectSprite(this, frame, time, blendFrame, blendTime, weight, posX, posY, posZ);
		// Nested render passes get no listener.
		target = Renderer.isNested() ? null : newListener;
	}

	@Override
	public void setTime(int newTime) {
		time = newTime;
		// Only loops longer than one step wrap; a one-step loop keeps the out-of-range time.
		if (time >= duration && looping && duration > 100) {
			time %= duration;
		}
	}

	@Override
	public boolean update() {
		// Once a non-looping range has run out, this returns true on every later update.
		finished = false;
		time += GameCore.getFrameRate();
		if (blendFrame >= 0) {
			blendElapsed += GameCore.getFrameRate();
			if (blendElapsed >= blendDuration) {
				blendFrame = -1;
			}
		}
		if (time >= duration) {
			if (looping) {
				if (duration > 100) {
					// Restarts at 0 and drops the excess, unlike setTime's modulo; a loop of 100
					// or less lets time keep growing.
					time = 0;
				}
			} else {
				finished = true;
			}
		}
		return finished;
	}
}
