/*
 * Plain stand-in for the channel SDK (sign-in, payment, its own exit dialog), which can't be had
 * here. It answers "not signed in, not paid": getState() is 0 and getResult() holds no answer.
 * "Exit" confirms at once and hands {"ExitGame"} back through Actionable.putAction; it sends no
 * other action of its own.
 */
package platform;

import android.app.Activity;

public class Platform {
	/** Not signed in, nothing paid. */
	public static final int STATE_NONE = 0;

	private final Actionable actionable;

	public Platform(Activity activity, Actionable actionable) {
		this.actionable = actionable;
	}

	public void doAction(String action, Object[] args) {
		if ("Exit".equals(action)) {
			actionable.putAction(new Object[] { "ExitGame" });
		}
	}

	/** The SDK's answer to the last request, as strings: none here. */
	public Object[] getResult() {
		return new Object[0];
	}

	public int getState() {
		return STATE_NONE;
	}
}
