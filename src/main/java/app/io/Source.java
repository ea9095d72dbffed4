package app.io;

import java.io.Closeable;

/**
 * Supplies bytes in pieces. Failures are thrown unchecked.
 */
public interface Source extends Closeable {

	/**
	 * Moves up to byteCount bytes into sink and returns how many, or -1 when nothing is left.
	 */
	long read(Buffer sink, long byteCount);

	@Override
	void close();
}
