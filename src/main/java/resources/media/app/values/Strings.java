/*
 * String resource ids for the playback notification: state prefixes and texts, the channel name,
 * and the labels of its previous, pause, stop, play and next actions.
 */
package resources.media.app.values;

import com.obvatia.AudioBookBox.R;

/**
 * notification string ids
 */
public final class Strings {

    public static final int PLAYING_PREFIX = R.string.notification_playing;
    public static final int PAUSED_PREFIX = R.string.notification_paused;
    public static final int STOPPED_TEXT = R.string.notification_stopped;
    public static final int CHANNEL_NAME = R.string.notification_channel;
    public static final int CONTENT_TEXT = R.string.notification_text;
    public static final int PREV_LABEL = R.string.notification_prev;
    public static final int PAUSE_LABEL = R.string.notification_pause;
    /**
     * The stop and play labels point at the general stop and play strings, not at ones named for
     * the notification.
     */
    public static final int STOP_LABEL = R.string.stop;
    public static final int PLAY_LABEL = R.string.play;
    public static final int NEXT_LABEL = R.string.notification_next;
}
