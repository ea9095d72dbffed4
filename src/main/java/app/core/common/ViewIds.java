/*
 * Exposes two view resource ids as named constants.
 */
package app.core.common;

import com.obvatia.AudioBookBox.R;

/**
 * application view ids
 */
public final class ViewIds {

	public static final int bwButton = R.id.bwButton;
	public static final int bcButton = R.id.bcButton;
}
