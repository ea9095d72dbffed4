package app.playback2;

import android.os.Parcelable;

import app.logging.Logger;
import app.media.service.HostInfo;
import app.player.api.PlayerHost;
import app.player.api.PositionHolder;
import app.playback.list.FileBrowser;

import java.io.File;
import java.util.List;
import java.util.Random;

/**
 * PlayerHost that chooses the active file of a book directory. actFilePos holds the index of the
 * last random pick, and -1 means none yet.
 */
public class BookPlayer extends PlaybackManager implements PlayerHost {
	private int actFilePos = -1;

	private HostInfo host;
	private FileBrowser navigator;
	private Random random;

	public BookPlayer(HostInfo host) {
		super(host.getContext());
		this.host = host;
		navigator = new FileBrowser(state);
		random = new Random();
	}

	private List<PositionHolder> listFiles(String path) {
		FileListQuery q = new FileListQuery(path);
		navigator.load(q);
		return q.list.getItems();
	}

	@Override
	public void resetToPaths(String basePath, String fileName) {
		// The fresh state holds reset defaults (volume -1, sort type 1, no random), so every
		// setting is overwritten with them. Only the paths come from the arguments, and the
		// position becomes 0.
		PlaybackState status = new PlaybackState();
		status.setPaths(basePath, fileName);
		super.copyFrom(status);
	}

	@Override
	public void storePosition(int position) {
		// The position is saved as the resume position, under the host's config root.
		super.save(position, host.getConfigRoot());
	}

	@Override
	public void openBook(String basePath, String fileName, String configRoot) {
		String path;
		// fileName is used only when basePath is null.
		if(fileName != null && basePath == null) {
			path = fileName;
		} else {
			path = basePath;
		}
		if ((new File(path)).isDirectory()) {
			// When no usable config is found, or its file is the folder itself (a book played to its
			// end), the first listed file becomes active, or the file is cleared if the listing is
			// empty.
			if (!super.openFile(path, configRoot, false) || new File(state.getPath()).isDirectory()) {
				List<PositionHolder> list = listFiles(path);
				if (list.isEmpty() || list.size() <= 0) {
					Logger.getInstance().logDebug("files not found : ");
					state.setFileEntry(path, null);
				} else {
					Logger.getInstance().logInfo("Set active on first file");
					state.setFileEntry(path, list.get(0));
				}
				state.setPosition(0);
			} else {
				int lastPos = -1;
				boolean randomBook = (state.getBookRandom() != 0);
				if (randomBook) {
					// random mode on: try to set active file
					// according to stored position in directory
					int pos = 0;
					// If the current name is not listed, pos ends at the list size, one past the
					// last index. lastPos is therefore never -1 in random mode.
					for (PositionHolder position : listFiles(state.getBasePath())) {
						if (state.getFileName().equals(position.label)) {
							break;
						}
						++pos;
					}
					lastPos = pos;
				}
				/* Set actual position. */
				if (randomBook && lastPos != -1) {
					actFilePos = lastPos;
				}
			}
		} else {
			// A file's config sits beside it, named after the file.
			openFile(path, configRoot, false);
		}

	}

	@Override
	public boolean updateSettings(Parcelable parcelable) {
		return super.mergeFrom((PlaybackState) parcelable);
	}

	@Override
	public int selectNextFile(boolean next) {
		/* Get path from actual book */
		String filepath = state.getPath();
		// Returns 0 when a new file was selected or when no path is set, and -1 otherwise
		// (directory, missing file, or no neighbour).
		state.logState("GET NEXT");
		if (filepath != null) {
			File FilePathObject = new File(filepath);
			if (FilePathObject.exists() && (!FilePathObject.isDirectory())) {
				/* look for the next book */
				String basePath = state.getBasePath();
				String fileName = state.getFileName();
				// The file is cleared before the choice. When the end is reached,
				// setPaths(basePath, "") leaves an empty file name.
				state.clearFile();
				if (basePath != null) {
					List<PositionHolder> list = listFiles(basePath);
					// True while a file is selected, and false when the list has no file in the
					// requested direction.
					boolean fileSelected = true;
					int selectedPos = 0;
					int numberItems = list.size();

					/* Books with random function. */
					if (state.getBookRandom() != 0) {
						if (numberItems > 1) {
							// Draws again while the pick equals the last one, for at most about
							// 102 draws. With 2 items each draw repeats with chance 1/2.
							int actPos = random.nextInt(numberItems);
							int count = 0;
							/* Generates until different from the former position. */
							while (actPos == actFilePos) {
								actPos = random.nextInt(numberItems);
								/* Max. 100 Try. */
								if (count > 100) {
									break;
								}
								count++;
							}
							selectedPos = actPos;
							/* Set actual position. */
							actFilePos = selectedPos;
						} else {
							// A single item is always chosen, even when it is the current file; an
							// empty list has none, which ends the book as in order mode.
							selectedPos = 0;
							fileSelected = (numberItems == 1);
						}
					} else {
						selectedPos = FileBrowser.indexOf(list, fileName);
						if (next) {
							if (selectedPos + 1 < numberItems) {
								selectedPos++;
							} else {
								fileSelected = false;
							}
						} else {
							/* When book without random function use back skip. */
							if (selectedPos - 1 >= 0) {
								selectedPos--;
							} else {
								fileSelected = false;
							}
						}
					}

					if (fileSelected) {
						state.setFileEntry(basePath, list.get(selectedPos));
						return 0;
					} else {
						Logger.getInstance().logDebug("finished all files : " + basePath);
						state.setPaths(basePath, "");
						// Saved like any position, as a book played to its end, so the next load starts
						// its first file.
						storePosition(0);
					}
				}
			}
			return -1;
		} else {
			/* If there is no file, start playing the first file. */
			return 0;
		}
	}

	@Override
	public void clearFileList() {
		navigator.clear();
	}
}
