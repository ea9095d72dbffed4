/*
 * Holds a single int constant, set once in the static initializer.
 */
package app.res;

public final class ResIdCount
{
	public static final int TIMER_SOUND;
	
	static
	{
		TIMER_SOUND = 2131755009;
	}
	
}
