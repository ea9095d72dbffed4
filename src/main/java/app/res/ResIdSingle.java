/*
 * Holds one int constant, set once in the static initializer.
 */
package app.res;

public final class ResIdSingle
{
	public static final int ID;
	static
	{
		ID = 2131099829;
	}
	
}
