/*
 * Holds the state of one book: its folder, current file, resume position and player settings. The
 * full path is built from folder and file name, and getPathPrefix gives the prefix that
 * ConfigStore turns into the config file path. Any change of file name sets the position to 0, so
 * a stored position must be set after the file. The state travels between components as a Parcel,
 * written and read in one fixed field order.
 */
package app.playback2;

import android.os.Parcel;
import android.os.Parcelable;

import app.logging.Logger;
import app.player.api.MediaItem;
import app.player.api.PositionHolder;

import java.io.File;

public class PlaybackState implements Parcelable, PlaybackStatus, MediaItem {
	// attribute
	private String fileName; // file name, null for a directory
	private String basePath; // directory of the current audio file
	private int subMode; // selected mode
	private int volume; // last volume value
	private int bookRandom; // book play in random order
	private int subEnc; // encoding of subtitle
	private int sortType; // sort type
	private int position; // position to resume playback
	private boolean directionText; // direction of subtitle text

    public PlaybackState() {
		reset();
    }

	/**
	 * Reads the fields in the same order writeToParcel writes them; changing one order without the
	 * other shifts every value.
	 */
	private PlaybackState(Parcel parcel) {
		basePath = parcel.readString();
		fileName = parcel.readString();
		setPosition(parcel.readInt());
		volume = parcel.readInt();
		subMode = parcel.readInt();
		bookRandom = parcel.readInt();
		subEnc = parcel.readInt();
		sortType = parcel.readInt();
		directionText = parcel.readInt() != 0;
	}


	public static final Parcelable.Creator CREATOR
			= new Parcelable.Creator() {
		@Override
		public PlaybackState createFromParcel(Parcel in) {
			return new PlaybackState(in);
		}

		@Override
		public PlaybackState[] newArray(int size) {
			return new PlaybackState[size];
		}
	};

	/**
	 * A null selection clears the file name, so getPath falls back to the folder with a trailing
	 * slash.
	 */
	public void setFileEntry(String basePath, PositionHolder selected){
		this.basePath = basePath;
		setFileName(selected != null ? selected.label : null);
	}
	/**
	 * Copy the data from an other instance
	 * @param other - the other instance
	 */
    public boolean copyFrom(PlaybackStatus other) {
		// The cast means only PlaybackState sources work here; fileName is assigned directly so
		// that the copied position is not reset to 0.
		PlaybackState status = (PlaybackState)other;
		basePath = status.getBasePath();
		fileName = status.getFileName();
		setPosition(status.getResumePosition());
		return updateFrom(other);
    }

	public PlaybackState setPaths(String basePath, String fileName){
		this.basePath = basePath;
		setFileName(fileName);
		return this;
	}

	/**
	 * Returns true only when the sort type differs, as when the current sort type is 1 and the
	 * source holds 2, so a caller can tell whether to resort the listing.
	 */
	public boolean updateFrom(PlaybackStatus status){
		volume = status.getVolume();
		subMode = ((PlaybackState)status).getSubMode();
		directionText = status.isDirectionText();
		bookRandom = status.getBookRandom();
		subEnc = status.getSubEnc();
		boolean changed = sortType != status.getSortType();
		sortType = status.getSortType();
		return changed;
	}

	public void setPosition(int value) {
		position = value;
	}

	public void setSubEnc(int value){
		subEnc = value;
	}

	public void setBookRandom(int value){
		bookRandom = value;
	}

	/**
	 * Resets the position, so loadState sets TimePos only after the file name has been read.
	 */
	public void setFileName(String value){
		fileName = value;
		logState("SET");
		setPosition(0);
	}

	public void setFile(String uri) {
		setFileName(uri);
	}

	public void setSortType(int value){
		sortType = value;
	}

	public void setSubMode(int value){
		subMode = value;
	}

	public void setDirectionText(boolean value){
		directionText = value;
	}

	@Override
	public String getPath() {
		// With folder "/b" and file "x.mp3" this gives "/b/x.mp3"; with no folder the file name
		// stands alone, and with neither the result is null.
		if(fileName != null) {
			if(basePath != null) return getBasePathWithSlash() + fileName;
			return fileName;
		} else {
			return getBasePathWithSlash();
		}
	}

	@Override
	public void setVolume(int value){
		volume = value;
	}

	@Override
	public String getBasePathWithSlash() {
		if(basePath != null) {
			int len = basePath.length();
			// An empty folder string is returned as is, without a slash.
			if (len < 1 || basePath.charAt(len - 1) == '/')
				return basePath;
			else return basePath + "/";
		}
		return null;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Get the last mode
	 * @return the last mode
	 */
	@Override
    public int getSubMode() {
    	return subMode;
    }

	/**
	 * Get the last sort typ
	 *
	 * @return current sort typ.
	 */
	@Override
	public int getSortType() {
		return sortType;
	}

	@Override
	public boolean isDirectory(){
		String filepath = getPath();
    	if(filepath != null) {
			File dir = new File(filepath);
			return dir.exists() && dir.isDirectory();
		} else {
			return false;
		}
    }

	@Override
	public int getBookRandom() {
		return bookRandom;
	}

	@Override
	public String getBasePath() {
		return basePath;
	}

	@Override
	public int getVolume() {
		return volume;
	}

	@Override
	public boolean isDirectionText() {
		return directionText;
	}

	@Override
	public String toString() {
		String filepath = getPath();
		if(filepath == null) filepath = "filename is null";
		return filepath;
	}

	@Override
	public int getSubEnc() {
		return subEnc;
	}

	@Override
	public int getResumePosition() {
		return position;
	}

	/**
	 * With no folder, a file "/b/x.mp3" gives "/b/x.mp3.", so openConfig places "x.mp3.config.xml"
	 * beside the file; a folder gives a config inside it.
	 */
	public String getPathPrefix(){
			if(basePath != null) {
				int len = basePath.length();
				if (len < 1 || basePath.charAt(len - 1) == '/')
					return basePath;
				else return basePath + '/';
			} else if(fileName != null) {
				return fileName + '.';
			} else {
				return null;
			}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(basePath);
		dest.writeString(fileName);
		// Position is written before volume, mirroring the Parcel constructor.
		dest.writeInt(getResumePosition());
		dest.writeInt(volume);
		dest.writeInt(subMode);
		dest.writeInt(bookRandom);
		dest.writeInt(subEnc);
		dest.writeInt(sortType);
		dest.writeInt(directionText ? 1 : 0);
	}

	public void logState(String text){
		Logger.getInstance().logInfo(String.format("%s\npath=%s\nfilename=%s", text, getBasePath(), getFileName()));
	}

	public void reset(){
		clearFile();
		// A volume of -1 stands for no stored volume, in contrast to any level that was actually
		// saved.
		volume = -1; // Setup default volume
		subMode = 0; // Setup default mode
		bookRandom = 0; // Setup no random of audiobook
		subEnc = 0; // Setup default subtitle encoding
		sortType = 1; // Setup default sort type
		directionText = false;
	}

	/**
	 * Also resets the position, so a cleared state yields a null path from getPath.
	 */
	public void clearFile(){
		fileName = null;
		setPosition(0);
		basePath = null;
	}
}
