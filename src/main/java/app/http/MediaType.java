package app.http;

import java.nio.charset.Charset;

import javax.annotation.Nullable;

/**
 * A content type such as "text/plain; charset=utf-8".
 */
public final class MediaType
{
	private final String text;
	@Nullable
	private final String charset;

	private MediaType(String text, @Nullable String charset)
	{
		this.text = text;
		this.charset = charset;
	}

	/**
	 * Returns null when the text is not "type/subtype", optionally followed by "; name=value"
	 * parameters.
	 */
	@Nullable
	public static MediaType parse(String text)
	{
		String[] parts = text.split(";");
		if (!parts[0].trim().matches("[^/\\s]+/[^/\\s]+"))
			return null;
		String charset = null;
		for (int i = 1; i < parts.length; i++)
		{
			String[] pair = parts[i].split("=", 2);
			if (pair.length != 2)
				return null;
			if (pair[0].trim().equalsIgnoreCase("charset"))
				charset = pair[1].trim().replace("\"", "");
		}
		return new MediaType(text, charset);
	}

	/**
	 * The named charset, or null when none is named or it is unknown here.
	 */
	@Nullable
	public Charset charset()
	{
		return charsetOrDefault(null);
	}

	public Charset charsetOrDefault(@Nullable Charset defaultValue)
	{
		try
		{
			return charset != null ? Charset.forName(charset) : defaultValue;
		} catch (IllegalArgumentException e)
		{
			return defaultValue;
		}
	}

	@Override
	public String toString()
	{
		return text;
	}
}
