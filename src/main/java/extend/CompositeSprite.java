package extend;

import adapter.AdaEGL20;

import common.IntStack;

import engine.Composite;
import engine.GameCore;
import engine.Renderer;
import engine.ScriptContext;

/**
 * Animated sprite that inherits from SceneObject.
 */
public class CompositeSprite extends SceneObject {

	/**
	 * Set by setFrame so that the next draw preloads the frame with config once, not on every
	 * draw.
	 */
	public boolean dirty;
	public String animationName;
	
	/**
	 * @param animationName
	 * @param frame
	 */
	public CompositeSprite(String animationName, int frame) {
		this.animationName = animationName;
		// A negative frame is stored directly, skipping the duration and looping setup.
		if (frame < 0) {
			this.frame = frame;
		}
		else {
			setFrame(frame);
		}
	}

	
	public Composite getAnimation() {
		return Composite.acquire(animationName);
	}
	
	@Override
	public void setFrame(int frame) {
		super.setFrame(frame);
		this.dirty = true;
		Composite composite = getAnimation();
		// Durations are in units of 100 time ticks. Looping frames longer than one unit lose one
		// unit so they wrap earlier.
		duration = composite.getDuration(frame) * 100;
		looping = composite.isLooping(frame);
		if (looping && duration > 100) {
			duration -= 100;
		}
		time = 0;
	}
	
	/**
	 * Draws the specific frame at given location
	 * @param egl
	 * @param frame
	 * @param time
	 * @param x
	 */
	public void draw(AdaEGL20 egl, int frame, int time, int x, int y, int z) {

		Composite animation = getAnimation();
		
		if (dirty) {
			animation.preload(egl, frame, config);
			dirty = false;
		}
		
		// Update entity's geometry if requested
		if (this.needsUpdate) {
			animation.applyStates(frame, time);
		}
		
		Renderer.setListener(target);
		animation.drawAt(egl, frame, time, x, y, z, config);
	}
	
	@Override
	public void fill(IntStack pool, int frame, int time) {
		getAnimation().updateShapes(pool, frame, time);
	}
	
	@Override
	public void fillLooped(IntStack pool, int frame, int time, boolean force) {
		getAnimation().applyCollisions(pool, frame, time, force);
	}
	
	@Override
	public void render(ScriptContext script, int x, int y, int z) {
		Renderer.queueAnimatedSprite(this, frame, time, x, y, z);
		
		// In nested rendering no listener script is kept.
		if (Renderer.isNested()) {
			target = null;
		} else {
			target = script;
		}
	}
	
	/**
	 * Overriding so the looping should occur when you set the start time (if needed)
	 */
	@Override
	public void setTime(int time) {
		super.setTime(time);
		
		// Set to a valid range of looping time
		if (time >= duration) {
			if (looping) {
				// Unlike Bundle, a loop of exactly one unit wraps too; a duration of 0 is
				// excluded, which keeps % from dividing by zero.
				if (duration >= 100) {
					// Looping frames of at least one unit wrap; others keep the out-of-range time.
					this.time %= duration;
				}
			}
		}
	}
	
	@Override
	public boolean update() {
		finished = false;
		
		time += GameCore.getFrameRate();
		
		// A non-looping frame stays finished on every later update, since time never drops back.
		if (time >= duration) {
			if (looping) {
				// Excludes a duration of 0, which would make % throw ArithmeticException.
				if (duration >= 100) {
					// The excess time carries over into the next loop.
					time %= duration;
				}
			}
			else {
				// Mark as finished
				finished = true;	
			}
		}
		
		return finished;
	}
}
