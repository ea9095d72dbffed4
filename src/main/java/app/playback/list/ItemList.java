/*
 * Holds a reference to a list of position entries, making no copy on set or get; toString prints
 * the list, or a fixed note when none is set.
 */
package app.playback.list;

import java.util.List;

import app.player.api.PositionHolder;

public class ItemList {
    private List<PositionHolder> items;

    public ItemList() {

    }

    public List<PositionHolder> getItems() {
        return items;
    }

    public void setItems(List<PositionHolder> items) {
        this.items = items;
    }

    @Override public String toString() {
        if (items != null) {
            return items.toString();
        }

        return "items is null";
    }
}
