/*
 * Layout resource ids of the file dialog and of each of its rows.
 */
package app.res.ids;

import com.obvatia.AudioBookBox.R;

/**
 * file dialog layout ids
 */
public final class LayoutIds {

    public static final int fileDialog = R.layout.file_dialog;
    public static final int fileDialogRow = R.layout.file_dialog_row;
}
