package app.player.impl;

import android.os.Handler;

import app.logging.Logger;
import app.player.api.MediaItem;
import app.player.api.PlayerHost;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared player state: the paused flag, the start delay, the offset mode and the listener.
 */
public class BasePlayer {
	protected boolean paused = false;
	protected int delayMillis = 0;
	private int mode = 2;
	private final PlayerHost host;
	protected PlaybackListener listener;

	public BasePlayer(PlayerHost host) {
		this.host = host;
	}

	public MediaItem getItem() {
		return host.getState();
	}

	public void setMode(int aMode) {
		mode = aMode;
	}

	public boolean isPaused() {
		Logger.getInstance().logInfo(paused ? "1" : "0");
		return paused;
	}

	public PlayerHost getHost() {
		return host;
	}

	protected int getModeOffset() {
		int offset;
		// Maps the mode to a position offset in ms for seeks; the default mode 2 gives -5000.
		switch (mode) {
		case 0:
			offset = 0;
			break;
		case 1:
			offset = -1000;
			break;
		case 3:
			offset = -10000;
			break;
		default:
			offset = -5000;
		}
		return offset;
	}

	protected void markPaused() {
		paused = true;
	}

	protected void updatePosition(int aPosition) {
		getHost().storePosition(aPosition);
	}

	// Устанавливаем листенер
	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	protected void markResumed() {
		paused = false;
	}

	/**
	 * With a positive delay, markResumed runs delayMillis later on the Handler of the calling
	 * thread, which needs a Looper.
	 */
	protected void resumeWithDelay() {
		if (delayMillis > 0) {
			final Handler myHandler = new Handler();
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// the one task has run, so the timer's thread ends
					timer.cancel();
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							markResumed();
						}
					});
				}
			}, delayMillis);
		} else {
			markResumed();
		}
	}
}
