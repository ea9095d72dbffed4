/*
 * Interface for a source that hands out audio frames as byte arrays and carries their MediaFormat.
 */
package app.audio.frames;

import android.media.MediaFormat;

public interface AudioFrameSource {
	public void close();
	
	public MediaFormat getFormat();
	
	public byte[] readFrame();

	public void setFormat(MediaFormat format);
	
	public boolean isEmpty();
}
