/*
 * Holds four int constants, each set once in the static initializer.
 */
package app.res;

public final class ResIdGroup
{
	public static final int ID_1;
	public static final int ID_2;
	public static final int ID_3;
	public static final int ID_4;
	
	static
	{
		ID_1 = 2131230853;
		ID_2 = 2131230899;
		ID_3 = 2131230900;
		ID_4 = 2131230901;
	}
}
