/*
 * Carries a path into a file listing and holds the items it returns, wrapped in a new ItemList.
 */
package app.playback2;

import app.player.api.PositionHolder;
import app.playback.list.ItemList;

import java.util.List;

public class FileListQuery {
	public boolean hasList;
	public ItemList list;
	private String path;

	public FileListQuery(String path){
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setList(List<PositionHolder> items){
		list = new ItemList();
		list.setItems(items);
	}

	/**
	 * Sort type -1 accepts a held list even when hasList is false.
	 */
	public boolean canUse(int sortType){
		return (hasList || sortType == -1) && list != null && list.getItems() != null;
	}

	public void reset(){
		hasList = false;
		list = null;
	}

	public void setPath(String value){
		path = value;
	}
}
