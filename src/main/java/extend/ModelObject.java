/*
 * A scene object that plays a named animation. It derives its duration and looping flag from the
 * current frame, advances time on each update, and draws the animation through the GL adapter.
 * Setting a frame marks the model for preloading, and the next draw then preloads it once. Render
 * queues the object with the renderer and keeps the script listener that draw later installs.
 */
package extend;

import adapter.AdaEGL20;

import common.IntStack;

import engine.Animation;
import engine.GameCore;
import engine.Renderer;
import engine.ScriptContext;

public class ModelObject extends SceneObject {
	public String modelName;
	public boolean needsLoad;

	public ModelObject(String modelName, int defFrame) {
		this.modelName = modelName;

		// A negative frame is stored as is, without looking up the animation or setting a
		// duration.
		if (defFrame < 0) {
			frame = defFrame;
		} else {
			setFrame(defFrame);
		}
	}

	public Animation getModel() {
		return Animation.load(modelName);
	}

	@Override
	public void setFrame(int newFrame) {
		super.setFrame(newFrame);
		needsLoad = true;

		Animation model = Animation.load(modelName);
		// Duration is 100 per animation frame, so 5 frames give 500. A looping animation longer
		// than 100 drops one step, to 400 in that example.
		duration = model.getFrameCount(newFrame) * 100;
		looping = model.isLooping(newFrame);

		if (looping && duration > 100) {
			duration -= 100;
		}

		time = 0;
	}

	public void draw(AdaEGL20 gl, int frame, int time, int x, int y) {
		Animation model = getModel();
		if (needsLoad) {
			model.preload(gl, frame, config);

			needsLoad = false;
		}

		if (needsUpdate) {
			model.playEvents(frame, time);
		}

		Renderer.setListener(target);
		model.drawAt(gl, frame, time, x, y, config);
	}

	@Override
	public void fill(IntStack pool, int frame, int time) {
		getModel().applyScale(pool, frame, time);
	}

	@Override
	public void fillLooped(IntStack pool, int frame, int time, boolean force) {
		getModel().applyTranslation(pool, frame, time, force);
	}

	@Override
	public void render(ScriptContext newListener, int posX, int posY, int posZ) {
		Renderer.queueModel(this, frame, time, posX, posY);

		// Nested renders clear the listener, so draw then installs null.
		if (Renderer.isNested()) {
			target = null;
		} else {
			target = newListener;
		}
	}

	@Override
	public void setTime(int newTime) {
		time = newTime;

		if (time >= duration && looping) {
			if (duration > 100) {
				// Wraps the time only for looping animations longer than 100; shorter looping ones
				// keep the value as given.
				time %= duration;
			}
		}
	}

	@Override
	public boolean update() {
		finished = false;
		time += GameCore.getFrameRate();

		if (time >= duration) {
			if (looping) {
				// A looping animation of duration 100 or less never rewinds, and its time keeps
				// growing.
				if (duration > 100) {
					time = 0;
				}
			} else {
				finished = true;
			}
		}

		return finished;
	}
}
