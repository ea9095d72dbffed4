/*
 * Builds the flat list of playable files for a book path and tracks which entry is selected. load
 * fills the shared items list and hands it to the query. A single file yields one entry; a folder
 * yields every audio file beneath it in sorter order, labelled by its path relative to that
 * folder. select marks an entry by label, and ItemAdapter reads that index to colour rows.
 */
package app.playback.list;

import android.text.TextUtils;

import app.playback2.FileListQuery;
import app.playback2.PlaybackState;
import app.player.api.PositionHolder;

import com.obvatia.mylib.filelib.AudioFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowser {
    private final List<PositionHolder> items = new ArrayList<>();
    private int selectedIndex = -1;
    private final FileSorter sorter;
    private String currentPath;

    public FileBrowser(PlaybackState state) {
        sorter = new FileSorter(state);
    }

    /**
     * Linear search for the first label equal to key; key must not be null.
     */
    public static int indexOf(List<PositionHolder> list, String key) {
        int index = 0;
        for (PositionHolder item : list) {
            if (key.equals(item.label))
                return index;
            index++;
        }

        return -1;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void clear() {
        // An empty path matches no real folder, so the next load rebuilds the list.
        currentPath = "";
    }

    public boolean isCurrent(String path) {
        return TextUtils.equals(currentPath, path);
    }

    public void load(FileListQuery query) {
        String bookFolderPath = query.getPath();
        if (bookFolderPath == null) {
            query.reset();
            return;
        }

        query.setList(items);

        File dir = new File(bookFolderPath);
        // A single file becomes a one-item list, and the query moves to its parent folder, which
        // the file's label follows.
        if (dir.isFile()) {
            currentPath = bookFolderPath;
            query.setPath(dir.getParent() + "/");
            items.clear();
            items.add(new PositionHolder(dir.getName()));
        }
        else {
            // For the same folder as last time, the list is kept and hasList=false tells the
            // caller nothing new was built.
            if (isCurrent(bookFolderPath)) {
                query.hasList = false;
                return;
            }

            items.clear();
            currentPath = bookFolderPath;
            // The trailing slash makes labels relative; for example, folder /books/a and file
            // /books/a/cd1/t01.mp3 give cd1/t01.mp3.
            collectFiles(String.format("%s/", dir.getAbsolutePath()), dir);
        }
        query.hasList = true;
    }

    public int select(String label) {
        selectedIndex = indexOf(items, label);
        return selectedIndex;
    }

    private void collectFiles(String prefix, File path) {
        File[] files = path.listFiles(new AudioFiles.AudioOrDirectoryFilter());
        if (files != null && files.length > 0) {
            // Each folder level is sorted before its entries are visited, so a subfolder's files
            // appear in its place, depth first.
            sorter.sortFiles(files);
            for (File file : files) {
                if (file.isFile()) {
                    items.add(new PositionHolder(file.getAbsolutePath().replace(prefix, "")));
                }
                else {
                    collectFiles(prefix, file);
                }
            }
        }
    }

}
