/*
 * Shows the items of an Android Menu as a list, one text row per item in menu order. When a row is
 * tapped, it passes the matching MenuItem to the subclass's onMenuItemClick.
 */
package app.playback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class MenuAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener {
    private Context context;
    private Menu menu;

    public MenuAdapter(Context context, Menu menu) {

        this.context = context;
        this.menu = menu;
    }


    @Override public int getCount() {
        return this.menu.size();
    }

    /**
     * The row position itself stands in as the item; callers reach the real entry through the
     * menu.
     */
    @Override public Object getItem(int position) {
        return position;
    }

    @Override public long getItemId(int position) {
        return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the old title and listener, so both are reset below for the
        // current position.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            view = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        final MenuItem item = this.menu.getItem(position);
        textView.setText(item.getTitle());
        // The listener is attached to the text view, not the row, and is replaced on each bind so
        // a reused view reports its new item.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onMenuItemClick(item);
            }
        });

        return view;
    }

}
