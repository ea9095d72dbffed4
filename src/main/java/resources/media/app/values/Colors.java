/*
 * Resource id of the accent color used by the notification.
 */
package resources.media.app.values;

import com.obvatia.AudioBookBox.R;

/**
 * notification color ids
 */
public final class Colors {

    public static final int ACCENT_COLOR = R.color.accent_color;
}
