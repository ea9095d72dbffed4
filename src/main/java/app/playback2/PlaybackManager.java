package app.playback2;

import android.content.Context;

import app.logging.Logger;

import java.io.File;

/**
 * Keeps one PlaybackState and stores it as attributes of the root "Config" tag in a config.xml
 * file, placed next to a book file or inside a book directory.
 */
public class PlaybackManager {
	private Context context;
	public PlaybackState state;
	private ConfigStore config;

	/**
	 *
	 * @param context - the context
	 */
	public PlaybackManager(Context context) {
		this.context = context;
		state = new PlaybackState();
		config = new ConfigStore(null, context);
	}

	/**
	 * Must run right after hasTag("Config") returned true, since getAttribute reads from the tag
	 * the parser stopped on. A missing attribute comes back as "", so Integer.valueOf throws and
	 * the reads after it are skipped, while values already set are kept. isFile true skips
	 * TimePos.
	 */
	private void loadState(boolean isFile) {
		try {
			if(!isFile) {
				/** Position */
				String param = config.getAttribute("TimePos");
				state.setPosition(Integer.valueOf(param));
				Logger.getInstance().logDebug("set new play file : " + state.getPath()
						+ " Pos=" +state.getResumePosition());
			}

			String tmp = config.getAttribute("SubMode");
			state.setSubMode(Integer.valueOf(tmp));

			tmp = config.getAttribute("BookRandom");
			state.setBookRandom(Integer.valueOf(tmp));

			tmp = config.getAttribute("Volume");
			state.setVolume(Integer.valueOf(tmp));

			tmp = config.getAttribute("SubEnc");
			state.setSubEnc(Integer.valueOf(tmp));

			tmp = config.getAttribute("sort_type");
			state.setSortType(Integer.valueOf(tmp));

			tmp = config.getAttribute("direction_text");
			state.setDirectionText(Integer.valueOf(tmp) != 0);

		} catch (Exception e) {
			Logger.getInstance().logException(e);
		}
		// Runs on success and on failure, closing the input stream hasTag opened.
		config.close();
	}

	/**
	 * Sets the volume.
	 *
	 * @param vol
	 *            volume
	 */
	public void setVolume(int vol) {
		state.setVolume(vol);
	}

	public PlaybackState getState() {
		return state;
	}

	protected ConfigStore getConfig(){
		return config;
	}

	/**
	 * Learns the last file name (path) and position.
	 *
	 * @param path
	 *            file or directory path
	 * @param configRoot
	 *            root for the config file, or null
	 * @return true if the config and the stored file exist, else false.
	 */
	public boolean openFile(String path, String configRoot, boolean isFile) {
		File dir = new File(path);
		String xmlPath;
		/**
		 * For a file the config sits next to it, for a directory inside it.
		 */
		if (dir.isFile()) {
			if (!isFile) {
				state.reset();
				path = dir.getAbsolutePath() + ".";
				// setPaths also sets the position to 0, and loadState later reads the stored
				// position.
				state.setPaths(null, dir.getAbsolutePath());
			} else {
				/** Position starts at 0 */
				state.setPosition(0);
			}
		} else {
			state.reset();
			path = dir.getPath() + "/";
			if (!(new File(path)).exists()) {
				Logger.getInstance().logInfo("Directory not exists : " + path);
				return false;
			} else {
				state.setPaths(path, null);
			}
		}
		/**
		 * Load the XML config and, if needed, the stored file name from it.
		 */
		xmlPath = config.openConfig(path, configRoot);
		if (xmlPath != null && new File(xmlPath).exists()) {
			if (config.hasTag("Config")) {
				if (!isFile) {
					String uri = config.getAttribute("FileName");
					// setFile sets the position to 0, and loadState(false) then restores TimePos.
					state.setFile(uri);
				}
				String filename = state.getPath();
				File testDir = new File(filename);
				if(testDir.exists()) {
					if (testDir.isFile()) {
						loadState(isFile);
					} else {
						// A stored name that is a directory never restores TimePos.
						loadState(true);
					}
					return true;
				} else {
					Logger.getInstance().logWarning(String.format("file or directory do not exists: %s", filename));
					state.reset();
				}
			} else {
				Logger.getInstance().logWarning("Xml file is corrupted : " + xmlPath);
			}
		} else {
			Logger.getInstance().logWarning(String.format("Config file <%s> not found", xmlPath));
		}
		// loadState did not run, so the input stream hasTag opened is closed here.
		config.close();
		return false;
	}

	/**
	 * Deletes the XML config file of the given path.
	 */
	public boolean delete(String path, String configRoot) {
		String xmlPath = config.openConfig(path, configRoot);
		File xmlFile = new File(xmlPath);
		if (!xmlFile.exists()) {
			return false;
		}
		return xmlFile.delete();
	}

	/**
	 * Writes the current state to the XML config file.
	 *
	 * @param pos
	 *            - position, which should be stored
	 */
	public void save(int pos, String configRoot) {
		// createFile truncates the file, so each save replaces the whole file. Attributes only
		// land between createFile and close. FileName is written only when a file name is set.
		String xmlPath = config.openConfig(state.getPathPrefix(), configRoot);
		if (config.createFile(xmlPath)) {
			String positionString = Integer.toString(pos);
			if (state.getFileName() != null) {
				config.writeAttribute("FileName", state.getFileName());
				Logger.getInstance().logInfo(String.format("Filename: %s, position: %s", state.getFileName(), positionString));
			}
			config.writeAttribute("TimePos", positionString);
			// Written from getSubMode and read back by loadState through setSubMode.
			String subMode = Integer.toString(state.getSubMode());
			config.writeAttribute("SubMode", subMode);
			String random = Integer.toString(state.getBookRandom());
			config.writeAttribute("BookRandom", random);
			String volume = Integer.toString(state.getVolume());
			config.writeAttribute("Volume", volume);
			String subEncoding = Integer.toString(state.getSubEnc());
			config.writeAttribute("SubEnc", subEncoding);
			String sortType = Integer.toString(state.getSortType());
			config.writeAttribute("sort_type", sortType);
			String direction = Integer.toString(state.isDirectionText() ? 1 : 0);
			config.writeAttribute("direction_text", direction);
		}
		config.close();
	}

    /**
     * Copies paths and position as well as settings, and returns true only when the sort type
     * changed.
     */
    public boolean copyFrom(PlaybackStatus source) {
		return state.copyFrom(source);
    }

	/**
	 * Copies only the settings, leaving paths and position as they are, and returns true only when
	 * the sort type changed.
	 */
	public boolean mergeFrom(PlaybackStatus source){
		return state.updateFrom(source);
	}

}
