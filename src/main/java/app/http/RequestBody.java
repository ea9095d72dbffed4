/*
 * Models an outgoing body as a media type, a byte length and a writeTo that pushes the bytes into
 * a sink, with factories that build anonymous subclasses. String content is encoded and handed to
 * the byte factory, which forwards the whole array to the range factory. File bodies read the file
 * only inside writeTo.
 */
package app.http;

import java.io.File;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import app.http.internal.Util;
import app.io.BufferedSink;
import app.io.Source;
import app.io.Streams;

public abstract class RequestBody
{

	@Nullable
	public abstract MediaType contentType();

	public abstract long contentLength();

	public abstract void writeTo(BufferedSink sink);

	public static RequestBody createFromFile(@Nullable final MediaType contentType, final File file)
	{
		if (file == null)
			throw new NullPointerException("file == null");

		return new RequestBody()
		{
			@Override
			public MediaType contentType()
			{
				return contentType;
			}

			@Override
			public long contentLength()
			{
				// The length is read on each call, so it follows the file as it is at that moment
				// rather than when the body was created.
				return file.length();
			}

			@Override
			public void writeTo(BufferedSink sink)
			{
				Source source = null;
				try
				{
					source = Streams.source(file);
					sink.writeAll(source);
				} finally
				{
					// Runs even if opening or copying throws; source is still null when
					// Streams.source fails.
					Util.closeQuietly(source);
				}
			}
		};
	}

	public static RequestBody createFromString(@Nullable MediaType contentType, String content)
	{
		Charset charset = Util.UTF_8;
		if (contentType != null)
		{
			charset = contentType.charset();
			// If the type has no charset, the code falls back to UTF-8 and rewrites the type to
			// say so: text/plain becomes text/plain; charset=utf-8.
			if (charset == null)
			{
				charset = Util.UTF_8;
				contentType = MediaType.parse(contentType + "; charset=utf-8");
			}
		}
		byte[] bytes = content.getBytes(charset);
		return createFromBytes(contentType, bytes);
	}

	public static RequestBody createFromBytes(@Nullable MediaType contentType, byte[] content)
	{
		return createFromBytesRange(contentType, content, 0, content.length);
	}

	public static RequestBody createFromBytesRange(@Nullable final MediaType contentType, final byte[] content,
			final int offset, final int byteCount)
	{
		if (content == null)
			throw new NullPointerException("content == null");
		// Rejects an offset and count that fall outside the array before any body exists.
		Util.checkOffsetAndCount(content.length, offset, byteCount);

		return new RequestBody()
		{
			@Override
			public MediaType contentType()
			{
				return contentType;
			}

			@Override
			public long contentLength()
			{
				return byteCount;
			}

			@Override
			public void writeTo(BufferedSink sink)
			{
				sink.write(content, offset, byteCount);
			}
		};
	}
}
