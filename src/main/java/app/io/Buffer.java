/*
 * An in-memory byte queue that is both source and sink: writes append after the unread bytes, and
 * reads and skips move pos forward from the front. Each write copies the unread part into a new
 * array and resets pos to 0.
 */
package app.io;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Bytes in memory: written at the end, read from the front.
 */
public class Buffer implements BufferedSource, BufferedSink {
	private byte[] data = new byte[0];
	private int pos = 0;

	public long size() {
		return data.length - pos;
	}

	public Buffer write(byte[] source) {
		return write(source, 0, source.length);
	}

	@Override
	public Buffer write(byte[] source, int offset, int byteCount) {
		// Example: 5 bytes with pos 2 plus a 4-byte write gives a 7-byte array of the 3 unread
		// bytes followed by the 4 new ones.
		byte[] grown = Arrays.copyOfRange(data, pos, data.length + byteCount);
		System.arraycopy(source, offset, grown, data.length - pos, byteCount);
		data = grown;
		pos = 0;
		return this;
	}

	@Override
	public long writeAll(Source source) {
		long total = 0;
		// Loops until the source returns -1, asking for at most 8192 bytes each pass.
		for (long count; (count = source.read(this, 8192)) != -1; ) {
			total += count;
		}
		return total;
	}

	@Override
	public long read(Buffer sink, long byteCount) {
		if (size() == 0) {
			return -1;
		}
		int count = (int) Math.min(byteCount, size());
		sink.write(data, pos, count);
		pos += count;
		return count;
	}

	@Override
	public boolean startsWith(byte[] prefix) {
		return size() >= prefix.length && Arrays.equals(prefix, Arrays.copyOfRange(data, pos, pos + prefix.length));
	}

	@Override
	public void skip(long byteCount) {
		pos += (int) Math.min(byteCount, size());
	}

	@Override
	public String readString(Charset charset) {
		String text = new String(data, pos, (int) size(), charset);
		// Marks everything as read, so a second call returns an empty string.
		pos = data.length;
		return text;
	}

	@Override
	public void close() {
	}
}
