package app.playback2;

/**
 * PlaybackState.copyFrom and updateFrom cast their argument to PlaybackState, so other
 * implementations fail there with ClassCastException.
 */
public interface PlaybackStatus {
	/** Return exists ranfom function.
	 *
	 * @return 1 when exists, otherwise 0. */
	int getBookRandom();

	int getVolume();

	boolean isDirectionText();

	int getSubEnc();

	/**
	 * Return sorttyp
	 *
	 * @return sorttyp.
	 */
	int getSortType();

	/**
	 * Return, if path a directory.
	 *
	 * @return true, when directory, otherwise false.
	 */
	boolean isDirectory();

	/**
	 * Set current volume.
	 *
	 * @param volume
	 *            current volume.
	 */
	void setVolume(int volume);
}
