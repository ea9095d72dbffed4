/*
 * Shared helpers for the HTTP code: closing without throwing, checking an offset and count against
 * an array length, and choosing a charset that a leading byte order mark overrides.
 * bomAwareCharset consumes the mark, so it must run before the text is read.
 */
package app.http.internal;

import java.io.Closeable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import app.io.BufferedSource;

public final class Util
{
	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	private static final byte[] UTF_8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
	private static final byte[] UTF_16_BE_BOM = { (byte) 0xFE, (byte) 0xFF };
	private static final byte[] UTF_16_LE_BOM = { (byte) 0xFF, (byte) 0xFE };

	public static void closeQuietly(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			} catch (Exception ignored)
			{
			}
		}
	}

	public static void checkOffsetAndCount(long arrayLength, long offset, long count)
	{
		// (offset | count) is negative when either value is, because the sign bit survives the OR.
		// arrayLength - offset < count cannot overflow the way offset + count could. Example:
		// length 10, offset 8, count 3 throws.
		if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count)
			throw new ArrayIndexOutOfBoundsException();
	}

	/**
	 * A byte order mark at the front of the source wins over the given charset and is skipped.
	 */
	public static Charset bomAwareCharset(BufferedSource source, Charset charset)
	{
		// The marks are tested in a fixed order, and the first match both picks the charset and is
		// skipped.
		if (source.startsWith(UTF_8_BOM))
		{
			source.skip(UTF_8_BOM.length);
			return UTF_8;
		}
		if (source.startsWith(UTF_16_BE_BOM))
		{
			source.skip(UTF_16_BE_BOM.length);
			return StandardCharsets.UTF_16BE;
		}
		if (source.startsWith(UTF_16_LE_BOM))
		{
			source.skip(UTF_16_LE_BOM.length);
			return StandardCharsets.UTF_16LE;
		}
		return charset;
	}
}
