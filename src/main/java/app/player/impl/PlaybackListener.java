package app.player.impl;

/**
 * Told by a player when its track has ended.
 */
public interface PlaybackListener {
	void onPlaybackEnded();
}
