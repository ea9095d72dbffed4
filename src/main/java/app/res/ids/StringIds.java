/*
 * String resource ids used by the file dialog: the path label, the unreadable-folder message, the
 * new-file message and the overwrite confirmation title.
 */
package app.res.ids;

import com.obvatia.AudioBookBox.R;

/**
 * file dialog string ids
 */
public final class StringIds {

    public static final int pathLabel = R.string.file_dialog_location;
    public static final int cannotReadFolder = R.string.file_dialog_cannot_read;
    public static final int newFileMessage = R.string.file_dialog_new_file;
    public static final int confirmOverwriteTitle = R.string.file_dialog_overwrite;
}
