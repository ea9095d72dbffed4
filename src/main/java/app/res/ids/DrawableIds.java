/*
 * Resource ids of the file dialog's folder and file icons.
 */
package app.res.ids;

import com.obvatia.AudioBookBox.R;

/**
 * file dialog drawable ids
 */
public final class DrawableIds {

    public static final int folderIcon = R.drawable.ic_folder;
    public static final int fileIcon = R.drawable.ic_file;
}
