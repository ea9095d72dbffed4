/*
 * Interface for a playable item: its path parts, a sub mode and a resume position.
 */
package app.player.api;

public interface MediaItem {
	public String getPath();

	public String getFileName();

	public String getBasePath();

	public String getBasePathWithSlash();

	public int getSubMode();
	
	public int getResumePosition();
}
