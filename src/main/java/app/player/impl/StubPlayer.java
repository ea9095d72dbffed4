package app.player.impl;

import app.player.api.Player;
import app.player.api.PlayerHost;

/**
 * Player that reports itself idle everywhere; only playNextFile, prepareSource and stop change
 * any state.
 */
public class StubPlayer extends BasePlayer implements Player {
	private PcmPlaybackThread playbackThread;

	public StubPlayer(PlayerHost host) {
		super(host);
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public void seekWithOffset(int position) {

	}

	@Override
	public void close() {

	}

	@Override
	public void seekRelative(int offset) {

	}

	@Override
	public boolean togglePause(boolean skipSeek) {
		return false;
	}

	@Override
	public void setMode(int mode) {

	}

	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public boolean isPrepared() {
		return false;
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public boolean playNextFile(boolean seekStream, boolean checkResume) {
		int delay = getHost().selectNextFile(true);
		// A -1 from selectNextFile refuses the start, leaving position and delay untouched.
		if (delay == -1) {
			return false;
		}

		// Set state
		updatePosition(0);
		// Any other value becomes the wait resumeWithDelay applies before markResumed; 0 means no
		// wait.
		delayMillis = delay == 0 ? 0 : delay;
		return true;
	}

	@Override
	public boolean isPaused() {
		return false;
	}

	@Override
	public boolean resumeIfPaused() {
		return false;
	}

	@Override
	public void seekTo(int position) {

	}

	@Override
	public boolean pausePlayback() {
		return false;
	}

	@Override
	public int getPosition() {
		return 0;
	}

	@Override
	public boolean playPreviousFile() {
		return false;
	}

	@Override
	public boolean prepareSource() {
		// Each call starts a new thread for the host's current item with the listener set at that
		// moment, after stopping the thread of the call before.
		stop();
		playbackThread = new PcmPlaybackThread(getHost().getState(), listener);
		playbackThread.start();
		return true;
	}

	@Override
	public void savePosition() {

	}

	@Override
	public void stop() {
		paused = false;
		// the playback thread ends after its current frame
		if (playbackThread != null) {
			playbackThread.interrupt();
		}
	}

	@Override
	protected void markResumed() {
		super.markResumed();
	}
}
