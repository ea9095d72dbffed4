package app.io;

import java.nio.charset.Charset;

public interface BufferedSource extends Source {

	boolean startsWith(byte[] prefix);

	void skip(long byteCount);

	/**
	 * Reads everything that is left.
	 */
	String readString(Charset charset);
}
