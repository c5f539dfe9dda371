/*
 * Gives scene objects their shared state (frame, time, duration, looping, config and listener)
 * with no-op hooks that subclasses override. It also provides static helpers for time-keyed data.
 * Sorted float rows are searched by time, and packed short tables of per-tick entries are read
 * into an int stack. Ticks are times divided by 100. Some helpers fire only when the current frame
 * crosses into a new tick, which they detect from the previous frame rate.
 */
package extend;

import common.IntStack;
import common.ObjectList;

import engine.GameCore;
import engine.MusicPlayer;
import engine.ScriptContext;

public class SceneObject {
	public ScriptContext target;

	public int time;
	public int frame;
	public int duration;

	public boolean looping;
	public boolean finished;
	public boolean needsUpdate = true;

	public ObjectList config;

	public void fadeToFrame(int newFrame, int fadeTime) {
	}

	public void fill(IntStack pool, int frame, int time) {
	}

	public void fillLooped(IntStack pool, int frame, int time, boolean force) {
	}

	public void setConfig(ObjectList newConfig) {
		config = newConfig;
	}

	public void render(ScriptContext newListener, int posX, int posY, int posZ) {
	}

	public void setNeedsUpdate(boolean value) {
		needsUpdate = value;
	}

	public void setFrame(int newFrame) {
		frame = newFrame;
	}

	public void setTime(int newTime) {
		time = newTime;
	}

	public boolean update() {
		return false;
	}

	public int getFrame() {
		return frame;
	}

	public int getTime() {
		return time;
	}

	public int getDuration() {
		return duration;
	}

	// Finds the row (rows of "offset" floats, keyed by the first) for the given time, or the row before it.
	public static int findIndex(float[] pool, int time, int offset) {
		int res = 0;

		// Tables of at most 16 rows are scanned linearly. A time before the first row returns
		// -offset, and a time past the last row returns the last row.
		if (pool.length <= offset << 4) {
			while (res < pool.length) {
				int t = (int) pool[res];

				if (t == time)
					return res;
				else if (t > time)
					break;

				res += offset;
			}

			return res - offset;
		}

		int low = 0;
		int cnt = pool.length / offset;
		int high = cnt;

		while (true) {
			// The search ends when the bounds cross, and high then holds the last row whose time
			// is below the target. A high of -1 leaves res at 0, and a low past the end selects
			// the last row.
			if (high < low || (high == low && (high < 0 || high >= cnt))) {
				if (low >= cnt)
					res = pool.length - offset;
				else if (high >= 0)
					res = high * offset;

				break;
			}

			int mid = low + ((high - low) >> 1);
			int t = (int) pool[mid * offset];

			if (time == t) {
				res = mid * offset;
				break;
			} else if (time > t)
				low = mid + 1;
			else
				high = mid - 1;
		}

		return res;
	}

	// Each table entry starts with a header holding the tick (upper 11 bits) and the item count (lower 5 bits).
	public static void fillFromTable(IntStack pool, short[] table, int time, int offset) {
		int pt = 0;
		int idx = 0;
		while (idx < table.length) {
			int tk = (table[idx] >>> 5) & 2047;
			int cnt = table[idx] & 31;
			// Entries must be in ascending tick order, because the scan stops at the first larger
			// tick.
			if (tk > time)
				break;
			else if (tk == time) {
				// Each entry carries cnt * offset shorts after its header. For example, the header
				// (3 << 5) | 2 = 98 with offset 2 means tick 3 and 4 following values.
				final int end = cnt * offset;
				for (; pt < end; ++pt) {
					pool.push(table[idx + pt + 1]);
				}
				break;
			} else
				idx += cnt * offset + 1;
		}
	}

	public static void fillAtTime(IntStack pool, short[] table, int time, boolean force) {
		int pt = 0;
		// Times are divided by 100 to get ticks. Entries fire only when this frame crosses into a
		// new tick, unless force is set.
		int preTime = (int) ((time - GameCore.getPreviousFrameRate()) * 0.01F);
		int tickTime = (int) (time * 0.01F);
		// With a previous frame rate of 100 and a time of 1050, preTime is 9 and tickTime is 10,
		// so the tick-10 entry fires. Its header is followed by cnt values, with no offset factor.
		if (force || preTime != tickTime) {
			int idx = 0;
			while (idx < table.length) {
				int tk = (table[idx] >>> 5) & 2047;
				int cnt = table[idx] & 31;
				if (tk > tickTime)
					break;
				else if (tk == tickTime) {
					for (; pt < cnt; ++pt) {
						pool.push(table[idx + pt + 1]);
					}
					break;
				} else
					idx += cnt + 1;
			}
		}
	}

	public static void playEvent(short[] table, int time) {
		int preTime = (int) ((time - GameCore.getPreviousFrameRate()) * 0.01F);
		int curTime = (int) (time * 0.01F);

		if (preTime != curTime) {
			// The table is read as (tick, sound id) pairs, and only the first pair matching the
			// current tick plays.
			for (int i = 0; i < table.length; i += 2) {
				if (table[i] == curTime) {
					MusicPlayer.playEffect(MusicPlayer.getSoundPath(table[i + 1]));
					break;
				}
			}
		}
	}
}
