/*
 * Holds layout resource ids as named constants for use elsewhere.
 */
package app.core.common;

import com.obvatia.AudioBookBox.R;

/**
 * application layout ids
 */
public final class LayoutIds {

    public static final int dialog = R.layout.dialog;
    public static final int previewDialog = R.layout.preview_dialog;
}
