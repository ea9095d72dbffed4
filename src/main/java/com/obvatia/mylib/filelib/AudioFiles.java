/*
 * Decides by file-name suffix whether a name counts as audio, and offers a FilenameFilter that
 * passes directories plus such audio names.
 */
package com.obvatia.mylib.filelib;

import java.io.File;
import java.io.FilenameFilter;

public class AudioFiles
{
	public static boolean isAudioFile(String name)
	{
		// Matching is case-sensitive, so "SONG.MP3" is not treated as audio.
		return (name.endsWith(".mp3") ||
					name.endsWith(".ogg") ||
					name.endsWith(".mp4") ||
					name.endsWith(".wav") ||
					name.endsWith(".m4a") ||
					name.endsWith(".aac") ||
					name.endsWith(".wma") ||
					name.endsWith(".amr") ||
					name.endsWith(".m4b") ||
					name.endsWith(".awb")); 
	}

	/**
	 * Suffixes are compared exactly as given, so "mp3" without a dot also matches "xmp3"; an empty
	 * array returns false.
	 */
	public static boolean endsWithAny(String name, String[] extensions)
	{
		for (String extension : extensions)
		{
			if (name.endsWith(extension))
			{
				return true;
			}
		}
			return false;
	}

	/**
	 * Filters out files that are not audio, but accepts all directories.
	 */
	public static class AudioOrDirectoryFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name)
		{
			// Directories pass whatever their name; only non-directories are checked against the
			// audio suffixes.
			String path = dir.toString() + "/" + name;
			// if dir then add
			if (new File(path).isDirectory())
			return true;

			return AudioFiles.isAudioFile(name);
		}
	}
}
