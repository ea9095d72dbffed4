/*
 * Adapts a file's InputStream to Source, turning each IOException into UncheckedIOException as
 * Source expects.
 */
package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class Streams {

	/**
	 * A source reading the file; it is opened here and closed with the source.
	 */
	public static Source source(File file) {
		final InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new Source() {
			@Override
			public long read(Buffer sink, long byteCount) {
				// Reads at most 8192 bytes per call. The stream's -1 at end of file is passed back
				// unchanged, which is also the Source end marker.
				byte[] bytes = new byte[(int) Math.min(byteCount, 8192)];
				try {
					int count = in.read(bytes);
					if (count > 0) {
						sink.write(bytes, 0, count);
					}
					return count;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public void close() {
				try {
					in.close();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}
}
