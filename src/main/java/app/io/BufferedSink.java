package app.io;

public interface BufferedSink {

	BufferedSink write(byte[] source, int offset, int byteCount);

	/**
	 * Reads source until it is exhausted and returns the number of bytes written.
	 */
	long writeAll(Source source);
}
