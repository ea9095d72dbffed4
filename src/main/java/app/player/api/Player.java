package app.player.api;

/**
 * Common player contract; StubPlayer leaves most methods as no-ops.
 */
public interface Player {

	/**
	 * Возвращает текущий объект
	 */
	public MediaItem getItem();

	public boolean isActive();

	public void seekWithOffset(int position);

	public void seekRelative(int offset);

	/**
	 * Returns whether playback was running before the call.
	 */
	public boolean togglePause(boolean skipSeek);

	public void setMode(int mode);

	public boolean isCompleted();

	public boolean isPrepared();

	public int getDuration();

	/**
	 * Returns false when the host has no next file to play.
	 */
	public boolean playNextFile(boolean seekStream, boolean checkResume);

	public boolean isPaused();

	public boolean resumeIfPaused();

	public void seekTo(int position);

	public boolean pausePlayback();

	public int getPosition();

	public boolean playPreviousFile();

	public boolean prepareSource();
	
	public void savePosition();

	/**
	 * Завершает работу плеера
	 */
	public void close();
	
	/**
	 * Помечает плеер как остановленный
	 */
	public void stop();
}
