package app.http;

import java.io.Closeable;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import app.http.internal.Util;
import app.io.Buffer;
import app.io.BufferedSource;

/** A body read from a source, with an optional content type and a length. */
public abstract class ResponseBody implements Closeable
{
	/**
	 * Returns the Content-Type header for this body, or null if this body has no type.
	 */
	@Nullable
	public abstract MediaType contentType();

	/**
	 * Falls back to UTF-8 when there is no type or the type names no charset.
	 */
	private Charset charset()
	{
		MediaType contentType = contentType();
		return contentType != null ? contentType.charsetOrDefault(Util.UTF_8) : Util.UTF_8;
	}

	/** Returns the raw response body. */
	public abstract BufferedSource source();

	/**
	 * Returns the number of bytes of this body.
	 */
	public abstract long contentLength();

	/**
	 * Reads the whole source and then closes it, even if reading throws. A body can be read as a
	 * string only once.
	 */
	public final String string() {
	    BufferedSource source = source();
	    try {
	      Charset charset = Util.bomAwareCharset(source, charset());
	      return source.readString(charset);
	    } finally {
	      Util.closeQuietly(source);
	    }
	  }

	/**
	 * Create a new response body.
	 *
	 * @param contentType
	 *            null accepted!
	 */
	public static ResponseBody createFromSource(@Nullable final MediaType contentType, final long contentLength,
			final BufferedSource source)
	{
		// contentLength is stored as given and is never checked against the source.
		if (source == null)
			throw new NullPointerException("source == null");
		return new ResponseBody()
		{
			@Override
			public MediaType contentType()
			{
				return contentType;
			}

			@Override
			public long contentLength()
			{
				return contentLength;
			}

			@Override
			public BufferedSource source()
			{
				return source;
			}
		};
	}

	public static ResponseBody createFromBytes(@Nullable MediaType contentType, byte[] content)
	{
		Buffer buffer = new Buffer().write(content);
		// The length comes from the array length.
		return createFromSource(contentType, content.length, buffer);
	}

	@Override
	public void close()
	{
		// After string() this closes the same source a second time.
		Util.closeQuietly(source());
	}
}
