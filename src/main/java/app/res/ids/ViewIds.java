/*
 * View ids inside the file dialog layouts: the path label, the OK and cancel buttons, and a row's
 * name and icon views.
 */
package app.res.ids;

import com.obvatia.AudioBookBox.R;

/**
 * file dialog view ids
 */
public final class ViewIds {

    public static final int pathLabelId = R.id.path_label;
    public static final int okButtonId = R.id.file_dialog_ok;
    public static final int cancelButtonId = R.id.file_dialog_cancel;
    public static final int nameId = R.id.file_dialog_name;
    public static final int iconId = R.id.file_dialog_icon;
}
