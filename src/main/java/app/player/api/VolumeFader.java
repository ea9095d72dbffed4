/*
 * Mutes a MediaPlayer at once; unmute restores full volume 1.5 s later, posted through a Handler
 * bound to the thread that built the fader.
 */
package app.player.api;

import android.media.MediaPlayer;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class VolumeFader {
	private MediaPlayer player = null;
	private Handler handler = new Handler();
	private Timer timer;
	private boolean muted = false;

	public VolumeFader(MediaPlayer player) {
		this.player = player;
	}

	public void mute() {
		player.setVolume(0.0f, 0.0f);
		muted = true;
	}

	public void unmute() {
		// Only the first unmute after a mute schedules the restore.
		if (!muted) {
			return;
		}
		muted = false;
		// A restore still pending from an earlier unmute is dropped.
		if (timer != null) {
			timer.cancel();
		}
		// Через 1,5 с включим звук
		int timerDelay = 1500; // 1.5 sec
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						player.setVolume(1f, 1f);
					}
				});
			}
		}, timerDelay);
	}
}
