/*
 * Binds each entry of the browser's list to a row by writing its label into the my_tv text view.
 * The text gets the selection colour when its position equals the browser's selected index, and
 * the normal item colour otherwise.
 */
package app.playback.list;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvatia.AudioBookBox.R;

import java.util.List;

import app.player.api.PositionHolder;

public class ItemAdapter extends ArrayAdapter<PositionHolder> {
    private List<PositionHolder> items;
    private Resources resources;
    private FileBrowser browser;

    public ItemAdapter(Context context, int layoutId, Resources resources, List<PositionHolder> objects,
            FileBrowser browser) {
        super(context, layoutId, objects);
        this.items = objects;
        this.resources = resources;
        this.browser = browser;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row from layoutId, and the label and colour are
        // then written over it.
        View v = super.getView(position, convertView, parent);
        if (v != null) {
            String label = items.get(position).label;
            // Entries with no label, or rows without my_tv, keep whatever the base adapter put
            // there.
            if (label != null) {
                TextView textView = (TextView) v.findViewById(R.id.my_tv);
                if (textView != null) {
                    textView.setText(label);
                    int selectedIndex = browser.getSelectedIndex();
                    textView.setTextColor(resources.getColor(selectedIndex == position ? R.color.select_color : R.color.item_color));
                }
            }
        }

        return v;
    }

}
