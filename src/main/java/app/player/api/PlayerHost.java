package app.player.api;

import android.os.Parcelable;

public interface PlayerHost {

	public MediaItem getState();

	public void clearFileList();

	public boolean updateSettings(Parcelable settings);

	public void openBook(String basePath, String fileName, String configRoot);

	public void resetToPaths(String basePath, String fileName);

	public void setVolume(int value);

	public void storePosition(int position);
	
	/**
	 * Players treat -1 as a refusal; any other value becomes the start delay in ms.
	 */
	public int selectNextFile(boolean forward);
}
