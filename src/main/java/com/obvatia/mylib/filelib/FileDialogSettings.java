/*
 * Carries the file dialog's options (start path, mode bits, button label, extension list and two
 * extra strings) between activities as a Parcelable. The Parcel constructor reads fields back in
 * exactly the order writeToParcel writes them.
 */
package com.obvatia.mylib.filelib;

import android.os.Parcel;
import android.os.Parcelable;

public class FileDialogSettings implements Parcelable
{
	public static final Creator<FileDialogSettings> CREATOR = new Creator<FileDialogSettings>()
	{
		@Override
		public FileDialogSettings createFromParcel(Parcel in)
		{
			return new FileDialogSettings(in);
		}

		@Override
		public FileDialogSettings[] newArray(int size)
		{
			return new FileDialogSettings[size];
		}
	};

	/**
	 * FileDialog reads this as bit flags 1, 2, 4 and 8, and also compares it to exactly 1 and 3.
	 */
	private int mode;

	private int buttonLabelRes;
	private String startPath;
	/**
	 * Starts empty, so the dialog falls back to audio suffixes unless a parcel supplies other
	 * extensions.
	 */
	private String[] extensions = {};
	private String extraString;
	private String extraObject;

	public FileDialogSettings()
	{
	}

	/**
	 * Read order must match writeToParcel field for field, or every later value is read from the
	 * wrong slot.
	 */
	protected FileDialogSettings(Parcel in)
	{
		startPath = in.readString();
		mode = in.readInt();
		buttonLabelRes = in.readInt();
		extraString = in.readString();
		extraObject = in.readString();
		// A null array written by writeStringArray comes back null here, which FileDialog treats
		// like an empty list.
		extensions = in.createStringArray();
	}

	public int getButtonLabelRes()
	{
		return buttonLabelRes;
	}

	public String[] getExtensions()
	{
		return extensions;
	}

	public String getExtraString()
	{
		return extraString;
	}

	public String getExtraObject()
	{
		return extraObject;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public int getMode()
	{
		return mode;
	}

	public String getStartPath()
	{
		return startPath;
	}

	public void setStartPath(final String startPath)
	{
		this.startPath = startPath;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(startPath);
		dest.writeInt(mode);
		dest.writeInt(buttonLabelRes);
		dest.writeString(extraString);
		dest.writeString(extraObject);
		dest.writeStringArray(extensions);
	}
}
