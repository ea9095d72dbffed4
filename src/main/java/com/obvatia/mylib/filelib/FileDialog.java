/*
 * Shows one folder at a time in a list, lets the user walk folders and pick a file or folder, and
 * returns the chosen path to the caller with a numeric result code. Settings arrive as a
 * parcelable extra; onCreate wires the OK and cancel buttons by mode bit 4, picks a start folder,
 * and loadDirectory fills itemPaths and listItems in the same row order so onListItemClick can
 * index itemPaths by row position. scrollPositions keeps the tapped row per folder so that moving
 * back up restores it. On Android 7 to 9 with no start path, a Downloads access request runs first
 * and onActivityResult then opens that folder.
 */
package com.obvatia.mylib.filelib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.res.ids.DrawableIds;
import app.res.ids.LayoutIds;
import app.res.ids.StringIds;
import app.res.ids.ViewIds;
import app.logging.Logger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileDialog extends ListActivity
{
	// result codes: 1015 file chosen, 1016 canceled, 1017 new file or folder, 1018 overwrite

	private String rootPath = "/";
	/**
	 * Set by tapping a file row; outside bit-4 mode the OK button returns its path.
	 */
	private File selectedFile;
	private TextView pathLabel;
	/**
	 * Rebuilt on each folder load; itemPaths gets the root and "../" rows first, then folders,
	 * then files, matching the order rows are added to listItems.
	 */
	private List<String> itemNames;
	private List<String> itemPaths;
	/**
	 * Only updated when the folder shown is not the root; the back key navigates to it.
	 */
	private String parentDirectory;

	private String currentPath = rootPath;
	private ArrayList<HashMap<String, Object>> listItems;
	/**
	 * Folder path mapped to the row position tapped when leaving that folder downward.
	 */
	private HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
	private SimpleAdapter itemAdapter = null;
	private InputMethodManager inputMethodManager;
	private Button okButton;
	private Button cancelButton;
	/**
	 * Replaced in onCreate by the "Settings" extra.
	 */
	private FileDialogSettings settings = new FileDialogSettings();

	/**
	 * The "key" and "image" entries are the columns the adapter binds to the name and icon views.
	 */
	private void addItem(String name, int icon)
	{
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("key", name);
		item.put("image", icon);
		listItems.add(item);
	}

	private void confirmOverwrite(final String path)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(StringIds.confirmOverwriteTitle);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Confirmed overwrite ends with code 1018; the neutral button only closes this
				// alert and leaves the list open.
				finishWithResult(path, 1018);
			}
		});
		alert.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alert.show();
	}

	private void navigateTo(final String newDir)
	{
		// Direction is judged by path length alone; e.g. going from "/sdcard/Music" to "/sdcard"
		// or to "/" counts as up, so the saved row for the target is selected.
		boolean up = newDir.length() < currentPath.length();
		// The row last tapped in the folder moved up to, also when the root row skips levels.
		Integer position = scrollPositions.get(newDir);
		loadDirectory(newDir);
		if (position != null && up)
		{
			getListView().setSelection(position);
		}
	}

	/**
	 * Load directory's contents.
	 */
	private void loadDirectory(final String dirPath)
	{
		pathLabel.setText(getText(StringIds.pathLabel) + ": " + dirPath);
		currentPath = dirPath;

		itemNames = new ArrayList<String>();
		itemPaths = new ArrayList<String>();
		listItems = new ArrayList<HashMap<String, Object>>();
		final File dir = new File(dirPath);

		// Listing runs on another thread but is joined at once, so the calling thread still waits
		// for it.
		class FileLister extends Thread
		{
			public File[] files;

			public void run()
			{
				try
				{
					// listFiles yields null if the path is not a readable folder, leaving files
					// null.
					files = dir.listFiles(new FilenameFilter()
					{
						public boolean accept(File dir, String name)
						{
							String path = dir.toString() + "/" + name;
							boolean show = true;

							// if dir then file filter not used
							if (!new File(path).isDirectory())
							{
								// filter audio files when there are no extensions
								String[] tmpExtensions = settings.getExtensions();

								if (tmpExtensions != null && tmpExtensions.length > 0)
								{
									// Folders skip filtering; files must match a non-empty
									// extensions list, or the audio suffixes when the list is null
									// or empty.
									show &= AudioFiles.endsWithAny(name, tmpExtensions);
								}
								else
								{
									show &= AudioFiles.isAudioFile(name);
								}
							}

							return show;
						}
					});
				}
				catch (Exception e)
				{
					Logger.getInstance().logException(e);
				}
			}
		}

		FileLister fileLister = new FileLister();
		fileLister.start();

		try
		{
			fileLister.join();
		}
		catch (InterruptedException e)
		{
			Logger.getInstance().logException(e);
		}

		// An unlistable folder closes the activity with the result set earlier, 1016 from
		// onCreate.
		if (fileLister.files == null)
		{
			finish();
			return;
		}

		// Below the root two rows lead to the root and to the parent; for "/sdcard" the parent is
		// "/".
		if (!currentPath.equals(rootPath))
		{
			itemNames.add(rootPath);
			addItem(rootPath, DrawableIds.folderIcon);
			itemPaths.add(rootPath);

			itemNames.add("../");
			addItem("../", DrawableIds.folderIcon);
			itemPaths.add(dir.getParent());
			parentDirectory = dir.getParent();
		}

		// TreeMaps sort entries by name in String order, so uppercase names list before lowercase
		// ones; folders and files sit in separate maps so all folders list first.
		TreeMap<String, String> dirsMap = new TreeMap<String, String>(), fileMap = new TreeMap<String, String>(), dirsPathMap = new TreeMap<String, String>(), filesPathMap =
				new TreeMap<String, String>();

		for (File file : fileLister.files)
		{
			// Unreadable entries get no row at all.
			if (file.canRead())
			{
				if (file.isDirectory())
				{
					String dirName = file.getName();
					dirsMap.put(dirName, dirName);
					dirsPathMap.put(dirName, file.getPath());
				}
				else
				{
					fileMap.put(file.getName(), file.getName());
					filesPathMap.put(file.getName(), file.getPath());
				}
			}
		}

		// tailMap("") spans the whole map, since the empty string sorts before every other key.
		itemNames.addAll(dirsMap.tailMap("").values());
		itemNames.addAll(fileMap.tailMap("").values());

		itemPaths.addAll(dirsPathMap.tailMap("").values());
		itemPaths.addAll(filesPathMap.tailMap("").values());

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, listItems, LayoutIds.fileDialogRow, new String[]{"key", "image"}, new int[]{ViewIds.nameId, ViewIds.iconId})
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				TextView name = view.findViewById(ViewIds.nameId);
				name.setTextColor(Color.DKGRAY);
				return view;
			}

		};

		{
			// SimpleAdapter reads listItems directly, so rows added after it is built still
			// appear.
			for (String dirName : dirsMap.tailMap("").values())
			{
				addItem(dirName, DrawableIds.folderIcon);
			}

			// Mode exactly 1 shows only folders; file paths still follow the folder paths in
			// itemPaths, so folder rows keep matching positions.
			boolean foldersOnly = (settings.getMode() == 1);

			if (!foldersOnly)
			{
				for (String file : fileMap.tailMap("").values())
				{
					addItem(file, DrawableIds.fileIcon);
				}
			}
			simpleAdapter.notifyDataSetChanged();
		}

		setListAdapter(simpleAdapter);
	}

	@TargetApi(Build.VERSION_CODES.N)
	private void requestStorageAccess()
	{
		StorageManager storageManager;
		storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);

		StorageVolume storageVolume = storageManager.getPrimaryStorageVolume();
		// The grant comes back to onActivityResult under request code 1018.
		Intent intent = storageVolume.createAccessIntent(Environment.DIRECTORY_DOWNLOADS);
		startActivityForResult(intent, 1018);
	}

	private void showNewFileDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setSingleLine();
		alert.setView(input);
		alert.setMessage(StringIds.newFileMessage);
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// The typed name gets ".kb4" appended; e.g. "song" in "/sdcard" becomes
				// "/sdcard/song.kb4".
				String path = currentPath + "/" + input.getText().toString() + ".kb4";
				if (new File(path).exists())
				{
					confirmOverwrite(path);
				}
				else
				{
					finishWithResult(path, 1017);
				}
			}
		});
		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alert.show();
	}

	/**
	 * An existing regular file ends with 1015, any other path such as a folder with 1017; a null
	 * path does nothing, and the return value is always false.
	 */
	private boolean finishWithFile(String path)
	{
		if (path != null)
		{
			int resultCode;
			resultCode = (new File(path).isFile()) ? 1015 : 1017;
			finishWithResult(path, resultCode);
		}

		return false;
	}

	private void finishWithResult(final String path, final int resultCode)
	{
		// The launching intent is reused as result data, so the caller's own extras come back with
		// it; path extras are added only when a path is given.
		Intent data = getIntent();
		if (path != null)
		{
			data.putExtra("RESULT_PATH", path);
			data.putExtra("extra_string_data", settings.getExtraString());
			data.putExtra("extra_object_data", settings.getExtraObject());
		}
		setResult(resultCode, data);
		finish();
	}

	private void updateOkEnabled(final File selectedFile)
	{
		// Only in bit-4 mode does OK follow whether the given file is writable.
		if ((settings.getMode() & 4) != 0)
		{
			setOkEnabled(selectedFile.canWrite());
		}
	}

	private void setOkEnabled(boolean enabled)
	{
		okButton.setEnabled(enabled);
	}

	private void updateButtons(String lastPath)
	{
		int mode = settings.getMode();
		// Mode 3 leaves both buttons as laid out; otherwise bit 1 or bit 2 hides OK or cancel
		// unless bit 8 is set, in which case it gets the settings label.
		if (mode == 3) return;

		int buttonText = settings.getButtonLabelRes();
		if ((mode & 1) != 0)
		{
			if ((mode & 8) == 0)
			{
				okButton.setVisibility(View.GONE);
			}
			else
			{
				okButton.setText(buttonText);
			}
		}

		if ((mode & 2) != 0)
		{
			if ((mode & 8) == 0)
			{
				cancelButton.setVisibility(View.GONE);
			}
			else
			{
				cancelButton.setText(buttonText);
			}
		}

		// In bit-4 mode OK is enabled only when the starting path is writable. Without one (the
		// scoped access request of Android 7 to 9 is pending) OK is left as it is.
		if ((mode & 4) != 0)
		{
			okButton.setText(buttonText);
			// In bit-4 mode OK is enabled only when the starting path is writable; a null path
			// leaves OK as it is.
			if (lastPath != null)
				updateOkEnabled(new File(lastPath));
		}
	}

	/**
	 * A forced custom dialog or pre-Lollipop device opens this activity with settings holding only
	 * the start path, so mode is 0; otherwise the system folder-tree picker opens; either way the
	 * result goes to parentActivity under requestCode.
	 */
	public static void launch(Activity parentActivity, String lastPath, int requestCode, boolean useCustomDialog)
	{
		Intent intent;
		if (useCustomDialog || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			intent = new Intent(parentActivity.getApplicationContext(), FileDialog.class);

			FileDialogSettings settings = new FileDialogSettings();
			settings.setStartPath(lastPath);

			intent.putExtra("Settings", settings);
		}
		else
		{
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		}

		parentActivity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Turns OK off whenever bit 4 is clear, so after changing folders a file must be tapped again
	 * before OK works.
	 */
	private void disableOkIfReadOnly()
	{
		int mode = settings.getMode();

		if ((mode & 4) == 0)
		{
			okButton.setEnabled(false);
		}
	}

	/**
	 * Callback for when the activity returns a result.
	 * will only be used for Android 7.0 to 9
	 */
	@Override
	synchronized public void onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		// Here 1018 is the request code from requestStorageAccess, not the overwrite result code.
		if (requestCode == 1018 && resultCode == Activity.RESULT_OK)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				// Opens the public Downloads path directly; the granted URI is only used to
				// persist the permission.
				navigateTo(downloadDirectory.getPath());

				// keep the granted access across reboots
				getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set return code to canceled in case the user closes the activity
		setResult(1016, getIntent());

		// load the extras passed in the intent
		Intent myIntent = getIntent();
		settings = myIntent.getParcelableExtra("Settings");

		setContentView(LayoutIds.fileDialog);

		pathLabel = findViewById(ViewIds.pathLabelId);

		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		okButton = findViewById(ViewIds.okButtonId);
		cancelButton = findViewById(ViewIds.cancelButtonId);

		// Bit 4 makes OK ask for a new file name and cancel return the current folder with 1017;
		// otherwise OK returns the tapped file and cancel returns the current folder through
		// finishWithFile.
		if ((settings.getMode() & 4) != 0)
		{
			okButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showNewFileDialog();
				}
			});
			cancelButton.setText(settings.getButtonLabelRes());
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finishWithResult(currentPath, 1017);
				}
			});
		}
		else
		{
			setOkEnabled(false);

			okButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (selectedFile != null)
					{
						finishWithFile(selectedFile.getPath());
					}
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finishWithFile(currentPath);
				}
			});
		}

		// open at initial path or jail to root
		String dir = null;
		File startFile;
		String initialPath = settings.getStartPath();

		if (initialPath != null)
		{
			startFile = new File(initialPath);

			boolean validDir = startFile.isDirectory() && startFile.exists();

			if (validDir)
			{
				dir = initialPath;
			}
			else
			{
				// A start path that is not a folder falls back to its parent; e.g.
				// "/sdcard/Music/a.mp3" opens "/sdcard/Music", and a missing parent opens the
				// root.
				boolean hasParent = startFile.getParent() != null;
				if (hasParent)
				{
					startFile = new File(startFile.getParent());
					validDir = startFile.isDirectory() && startFile.exists();

					if (validDir)
					{
						dir = startFile.getPath();
					}
					else
					{
						dir = rootPath;
					}
				}
				else
				{
					dir = rootPath;
				}
			}
		}
		// From Android 10 on the system refuses the scoped access request, so the dialog opens at root.
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			requestStorageAccess();
		}
		else
		{
			dir = rootPath;
		}

		// dir is null only while the storage access request is pending, so nothing is listed until
		// its result arrives.
		if (dir != null)
			navigateTo(dir);

		updateButtons(dir);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			disableOkIfReadOnly();

			// restrict root navigation
			if (!currentPath.equals(rootPath))
			{
				if (!currentPath.equals(settings.getStartPath()))
				{
					navigateTo(parentDirectory);
					return true;
				}
				else
				{
					return super.onKeyDown(keyCode, event);
				}
			}
			else
			{
				return super.onKeyDown(keyCode, event);
			}

		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Positions with no stored path are logged and ignored.
		if (position >= itemPaths.size())
		{
			Logger.getInstance().logInfo(getClass().getName(), "Resume");
			return;
		}

		File file;
		try
		{
			file = new File(itemPaths.get(position));
		}
		catch (Exception e)
		{
			Logger.getInstance().logWarning("Exception : " + e.getMessage());
			return;
		}

		if (file.isDirectory())
		{
			disableOkIfReadOnly();

			if (file.canRead())
			{
				// Stores the tapped row before descending so navigateTo can select it on the way
				// back up.
				scrollPositions.put(currentPath, position);
				navigateTo(itemPaths.get(position));
			}
			else
			{
				new AlertDialog.Builder(this).setTitle("[" + file.getName() + "] " + getText(StringIds.cannotReadFolder)).setPositiveButton("OK", null).show();
			}
		}
		else
		{
			selectedFile = file;
			v.setSelected(true);
			// Any tapped file enables OK in every mode; in bit-4 mode OK still opens the new-name
			// dialog.
			okButton.setEnabled(true);
		}
	}
}
