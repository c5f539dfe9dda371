package extend;

/**
 * GameCore's hook at the start of each rendered frame, after the touch events are polled and
 * before the queued commands replay.
 */
public class RenderTicker {
	public static void tick() {
		// Makes Light.current() name only boxes drawn during this frame's replay.
		Light.clear();
	}
}
