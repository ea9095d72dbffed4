/*
 * List adapter base that adds selection clearing and forwarding of activity results.
 */
package app.books.ui;

import android.content.Intent;
import android.widget.BaseAdapter;

public abstract class BookAdapterBase  extends BaseAdapter {

    public abstract boolean clearSelection();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
