package resources.media.app.values;

import com.obvatia.AudioBookBox.R;

/**
 * notification icon ids; the action buttons are chosen by icon, so each state has its own
 */
public final class Drawables {

    public static final int PLAYING_ICON = R.drawable.ic_playing;
    public static final int PAUSED_ICON = R.drawable.ic_paused;
    public static final int STOPPED_ICON = R.drawable.ic_stopped;
    public static final int SMALL_ICON = R.drawable.ic_small;
}
