/*
 * Holds a changeable position under a fixed label; the position reads UNSET, which is -1, until it
 * is set.
 */
package app.player.api;

public class PositionHolder {
	public static int UNSET = -1;
	private int position = UNSET;
	public final String label;

	public PositionHolder(String title) {
		label = title;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int aPosition) {
		position = aPosition;
	}
}
