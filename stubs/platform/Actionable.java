/*
 * Stand-in for the channel SDK's callback type, which can't be had here: the game hands it to
 * Platform and gets the SDK's actions back through putAction.
 */
package platform;

public interface Actionable {
	void putAction(Object[] args);
}
