/*
 * Drives a list of numbered book slots kept in AudioBookPreferences, one row per slot, with row
 * position p showing slot p + 1. A tap on a row's play image starts that slot through
 * PlayerController, or opens a FileDialog for the slot when it loads no location. A long press
 * selects the row so getView shows its menu for re-picking, adding, moving and removing slots.
 * FileDialog results return through onActivityResult, whose request code minus one names the slot
 * to save and play. Titles come from opening each slot in the shared PlaybackManager, so binding
 * rows keeps replacing the loader's state.
 */
package app.books.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.playback2.PlaybackManager;
import app.logging.Logger;
import app.player.api.MediaItem;
import app.media.service.ServerAddress;
import app.books.util.uri.UriPathResolver;

import com.obvatia.AudioBookBox.R;
import com.obvatia.AudioBookBox.play_list_files.activity.AudioBookBoxActivity;
import com.obvatia.mylib.filelib.FileDialog;
import com.obvatia.preference.AudioBookPreferences;
import com.obvatia.service.PlayerController;

import java.io.File;

public class SelectBookAdapter extends BookAdapterBase
        implements
        View.OnClickListener, View.OnLongClickListener {


    private Context context;
    private Resources resources;
    private AudioBookPreferences prefs;
    private PlaybackManager loader;
    private AudioBookBoxActivity activity;
    /**
     * Starts playback. In the calls here, the first argument is a folder path and the second a
     * file path, and at most one of them is non-null.
     */
    private PlayerController service;


    /**
     * Stores the collaborators as given. Every one of them is dereferenced later without a null
     * check.
     */
    public SelectBookAdapter(
            Context context,
            Resources resources,
            AudioBookPreferences prefs,
            PlaybackManager loader, AudioBookBoxActivity activity, PlayerController service) {
        super();
        this.context=context;
        this.resources=resources;
        this.prefs=prefs;
        this.loader=loader;
        this.activity=activity;
        this.service=service;
    }

    private void closeHost() {
        activity.closeHost();
    }

    /**
     * Replaces the shared loader's current state with this path. loadBookInfo reads that state
     * right after through getState.
     */
    private void loadBook(String filePath){
        loader.openFile(filePath, prefs.getConfigRoot(), false);
    }







    /**
     * Slot number whose row currently shows the menu. 0 stands for no selection, because slot
     * numbers start at 1.
     */
    private int selectedPosition = 0;

    /**
     * True from addBook until a click, a long press, or cancelPendingAdd clears it. Only while it
     * is true does a 1016 result remove the last slot.
     */
    private boolean pendingAdd=false;



    /**
     * The count is increased first, so the picker's request code for the new slot passes
     * onActivityResult's range check. With 9 slots, for example, slot 10 launches with code 11,
     * and 11 <= 10 + 1 holds.
     */
    private void addBook(){
        final int newPosition = prefs.getAmountBooks() + 1;
        prefs.setAmountBooks(newPosition);

        selectDirectory(newPosition);
        pendingAdd=true;
    }



    /**
     * A slot already at the count is not moved. With 7 slots, slot 2 results in moveBookDownTo(2,
     * 7).
     */
    private void moveBookToEnd(final int index) {
        final int size = prefs.getAmountBooks();
        if (index < size) {
            moveBookDownTo(index, size );
        }
    }



    /**
     * When prefs report playback as active, the request is only logged.
     */
    private void playBook(int position) {
        if (prefs.getPlayState()) {
            Logger.getInstance().logWarning("CallPlay : " + position);
        } else {

            Logger.getInstance().logInfo("CallPlay : " + position);

            closeHost();

            // Loads with saveAsDefault true; the title, picker and delete paths load with false.
            final ServerAddress location = loadFolder(position, true);
            // A slot with no stored location opens the picker for that slot instead of playing.
            if (location == null) {
                selectDirectory(position);
            }
            else {
                File file = new File(location.url);
                // A regular file plays on its own and an existing directory plays as a folder; a
                // path that exists as neither is only logged.
                if (file.isFile()) {
                    service.playFile(null, location.url, true);
                } else if (file.exists()) {
                    Logger.getInstance().logDebug(SelectBookAdapter.class.getName(), "Set new cat : " + location.url);
                    service.playFile(location.url, null, true);
                } else {
                    Logger.getInstance().logWarning(SelectBookAdapter.class.getName(), "File or dir not exists : " + location.url);
                }
            }
        }
    }

    /**
     * Children are deleted before their directory so that the directory is empty at its own
     * delete. Any directory yields true regardless of the delete results; any other path yields
     * File.delete's own result.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            final String[] children = directory.list();
            // An unreadable folder lists null; it is then left with its files.
            for (int i = 0; children != null && i < children.length; i++) {
                deleteRecursively(new File(directory, children[i]));
            }
            directory.delete();
            return true;
        } else {
            return directory.delete();
        }
    }


    /**
     * Swaps the slot with the one below it; the slot equal to the count has none below it.
     */
    private void moveBookDown(final int index) {
        if (index < prefs.getAmountBooks()) {
            moveBook(index , index + 1);
        }
    }


    /**
     * Asks before removing. OK deletes the slot's folder from disk and then empties the slot;
     * Cancel does nothing.
     */
    private void confirmDelete(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resources.getString(R.string.QueryDeleteBooksFiles));

        builder.setPositiveButton(resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Must run before removeBook, which saves null into the slot this call reads the
                // folder from.
                deleteBookFiles(position);
                removeBook(position);
                clearSelection();
            }
        });
        builder.setNegativeButton(resources.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        builder.show();
    }


    /**
     * Only an existing directory is removed from disk. File slots, empty slots and missing folders
     * return false and leave the disk as it is.
     */
    private boolean deleteBookFiles(int position) {
        final ServerAddress cat = prefs.loadCategory(position, false);
        if (cat != null) {
            File folder = new File(cat.getUrlWithSlash());
            if (folder.exists() && folder.isDirectory()) {
                return deleteRecursively(folder);
            }
        }
        return false;
    }

    private ServerAddress loadFolder(int position, final boolean saveAsDefault) {
        return prefs.loadCategory(position, saveAsDefault);
    }

    /**
     * Opens the slot's path in the shared loader to read its state, so every call replaces what
     * loader.getState() returns. Returns null for an empty slot, or when there is no base path and
     * the path is null or does not exist.
     */
    private MediaItem loadBookInfo(int position) {

        final ServerAddress location = loadFolder(position, false);
        if (location == null) {
            return null;
        }

        loadBook(location.url);
        final MediaItem result = loader.getState();
        // A state with a base path is kept even when its path is null or missing.
        if (result.getBasePath() == null && (result.getPath() == null || new File(result.getPath()).exists() == false)) {
            return null;
        }
        return result;
    }

    /**
     * With a base path set, the title is its last path segment. Otherwise it is the
     * file name without its extension, e.g. "/books/Tale.mp3" gives "Tale". A name starting with
     * its only dot keeps it, since the index must be > 0. Returns null when the state has no path.
     */
    private String bookTitle(int position) {
        // info is the loader's current state, which the next loadBookInfo call replaces.
        final MediaItem info = loadBookInfo(position);
        if (info != null) {
            String path = info.getPath();
            if (path != null) {
                if (info.getBasePath()!=null) {
                    path=new File(info.getBasePath()).getName();
                }
                else {
                    path = new File(path).getName();
                    int index = path.lastIndexOf('.');
                    if (index > 0) {
                        path = path.substring(0, index);
                    }
                }
            }
            return path;
        } else {
            // An empty or unloadable slot shows the placeholder string.
            return resources.getString(R.string.book_empty1);
        }
    }


    /**
     * Always saves null into the slot. Only with more than 6 slots is it also moved to the end and
     * the count decreased, so removing here never goes below 6 rows. With 7 slots, removing slot 2
     * empties it, runs moveBookToEnd(2) and sets the count to 6. With 6 slots, the row stays as an
     * empty slot.
     */
    private void removeBook(int index) {
        final int size = prefs.getAmountBooks();
        prefs.saveCategory(index, null );
        if (size > 6) {
            moveBookToEnd(index);
            prefs.setAmountBooks(size - 1);
        }
    }

    /**
     * Opens the picker at the slot's base folder when the slot loads, otherwise at the path stored
     * under pref_select_audio_book_dir. Request code position + 1 is reversed in onActivityResult
     * with requestCode - 1; slot 5, for example, becomes code 6. The last argument is the
     * preference that onActivityResult also checks to decide how to read the result.
     */
    private void selectDirectory(int position) {

        Logger.getInstance().logDebug(SelectBookAdapter.class.getName(), "SelectPlayDir" + position);

        final MediaItem bookInfo = loadBookInfo(position);
        String dirPath;
        if (bookInfo != null) {
            dirPath = bookInfo.getBasePathWithSlash();
        } else {
            dirPath = prefs.getStringPref(R.string.pref_select_audio_book_dir);
        }
        FileDialog.launch(activity, dirPath, position + 1, prefs.getBooleanPref(R.string.old_file_manager_key));
    }


    /**
     * Passes both slot numbers to prefs.moveCategoryDown and closes the menu.
     */
    private void moveBookDownTo(final int firstIndex, final int secondIndex) {
        prefs.moveCategoryDown(firstIndex, secondIndex);
        clearSelection();
    }

    /**
     * Swaps the two slots through prefs.swapCategories and closes the menu.
     */
    private void moveBook(final int firstIndex, final int secondIndex) {
        prefs.swapCategories(firstIndex, secondIndex);
        clearSelection();
    }

    /**
     * Passes both slot numbers to prefs.moveCategoryUp and closes the menu.
     */
    private void moveBookUpTo(final int firstIndex, final int secondIndex) {
        prefs.moveCategoryUp(firstIndex, secondIndex);
        clearSelection();
    }

    /**
     * Slot 1 is the top, so only slot numbers above 1 move.
     */
    private void moveBookToTop(final int index) {
        if (index > 1) {
            moveBookUpTo(index, 1);
        }
    }

    /**
     * Swaps the slot with the one above; slot 1 stays where it is.
     */
    private void moveBookUp(final int index) {
        if (index > 1) {
            moveBook(index, index - 1);
        }
    }

    /**
     * Returns true only when a row was selected, and redraws only in that case. Callers that
     * always need a redraw must call notifyDataSetChanged themselves.
     */
    @Override
    public boolean clearSelection() {
        final boolean selectionCurrent = selectedPosition != 0;
        if (selectionCurrent) {
            selectedPosition = 0;
            notifyDataSetChanged();
        }
        return selectionCurrent;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        String filePath = null;


        // RESULT_OK, 1015 and 1017 continue. 1016 removes a pending added slot. Every other code,
        // RESULT_CANCELED included, returns and leaves pendingAdd as it was.
        switch (resultCode) {
            case Activity.RESULT_OK:
            case 1015:
            case 1017:
                Logger.getInstance().logDebug(SelectBookAdapter.class.getName(), "RESULT_OK");
                break;
            case 1016:
                Logger.getInstance().logDebug(SelectBookAdapter.class.getName(), "RESULT_CANCELED");
                cancelPendingAdd();

                return;
            default:
                return;
        }




        // Request codes 2 to count + 1 map to slots 1 to count; all other codes are ignored. With
        // 8 slots, for example, codes 2 to 9 are handled.
        if (requestCode >= 2 && requestCode <= prefs.getAmountBooks() + 1) {
            // The old file manager, and any system before Lollipop, return a plain path extra.
            // Otherwise the result's data URI from the system tree picker is turned into a path.
            if (prefs.getBooleanPref(R.string.old_file_manager_key) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                filePath = data.getStringExtra("RESULT_PATH");
            } else {
                filePath = UriPathResolver.resolve(data.getData(), context);
            }

            // Without a path nothing is saved or played, but the selection is still cleared and
            // the list redrawn.
            if (filePath != null) {

                String dirPath = null;
                String file = null;

                // 1015 delivers a single file, the other success codes a folder
                if (resultCode == 1015) {
                    final File fileOb = new File(filePath);

                    if (fileOb.isFile()) {

                        file = fileOb.getAbsolutePath();
                    } else {
                        try {
                            throw new Exception("onActivityResult File");
                        } catch (Exception e) {
                            Logger.getInstance().logDebug(SelectBookAdapter.class.getName(), "File");
                        }
                    }

                    // A path that is not a regular file leaves file null, and saving null empties
                    // the slot.
                    prefs.saveCategory(requestCode-1, file );
                }
                else {
                    final File currentDir = new File(filePath);
                    // A regular file in this branch leaves dirPath null, which empties the slot.
                    if (currentDir.isFile()) {
                        try {
                            throw new Exception("onActivityResult Folder");
                        } catch (Exception e) {
                            Logger.getInstance().logDebug(SelectBookAdapter.class.getName(), "Folder");
                        }
                    } else {
                        // Folder values carry a trailing slash; "/books/Tale", for example, is
                        // saved as "/books/Tale/".
                        dirPath = filePath + "/";
                        loader.delete(dirPath,  prefs.getConfigRoot());
                    }

                    prefs.saveCategory(requestCode - 1, dirPath);
                }

                // Exactly one branch above can set a value, so at most one of dirPath and file is
                // non-null.
                service.playFile(dirPath, file, true);
            }

            clearSelection();

            // Repeated because clearSelection redraws only when a row was selected.
            notifyDataSetChanged();
        }
    }


    /**
     * The added slot is the last one, so removeBook's move to the end has no effect. The count
     * drops only when it was above 6; otherwise an empty row remains.
     */
    public void cancelPendingAdd() {
        if (pendingAdd) {
            removeBook(prefs.getAmountBooks());
            clearSelection();
            pendingAdd=false;
        }
    }






    /**
     * One row per stored slot; the row position plus one gives the slot number.
     */
    @Override
    public int getCount() {
        return prefs.getAmountBooks();
    }

    /**
     * The row position stands in as the item; no slot object is built.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycled rows get every visibility set again in both branches. Each view with a listener is
     * tagged with its slot number, so that row 2, for example, carries tag 3 for onClick and
     * onLongClick.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Logger.getInstance().logInfo(SelectBookAdapter.class.getName(), "D9_8");

        final int index = position +1;

        View view = convertView;

        if ( view == null ) {
            LayoutInflater vi = LayoutInflater.from( context );
            view = vi.inflate(R.layout.item_select_book, null );
        }

        Logger.getInstance().logInfo(SelectBookAdapter.class.getName(), "D9_9");

        final int height = parent.getHeight() / 6;

            final TextView titleBook = view.findViewById(
                R.id.title_book );


        final ImageView playBookButton = view.findViewById(
                R.id.buttonStartPlayer_);

        LinearLayout menuButtons = view.findViewById(
                R.id.menu_buttons);

        // Only the selected row hides its title and play image and shows the four menu buttons.
        if (selectedPosition == index) {

            titleBook.setVisibility(View.GONE);
            playBookButton.setVisibility(View.GONE);

            menuButtons.setVisibility(View.VISIBLE);

            ImageButton folderPlus = menuButtons.findViewById(
                    R.id.folder_plus_main_menu);

            folderPlus.setTag(index);
            folderPlus.setOnClickListener(this);
            folderPlus.setOnLongClickListener(this);

            ImageButton upFolder = menuButtons.findViewById(
                    R.id.folder_up_main_menu);

            upFolder.setTag(index);
            upFolder.setOnClickListener(this);
            upFolder.setOnLongClickListener(this);

            ImageButton downFolder = menuButtons.findViewById(
                    R.id.folder_down_main_menu);

            downFolder.setTag(index);
            downFolder.setOnClickListener(this);
            downFolder.setOnLongClickListener(this);

            ImageButton removeFolder = menuButtons.findViewById(
                    R.id.folder_remove_main_menu);

            removeFolder.setTag(index);
            removeFolder.setOnClickListener(this);
            removeFolder.setOnLongClickListener(this);
        }
        else {

            menuButtons.setVisibility(View.GONE);

            // bookTitle opens this slot in the shared loader, replacing its state for every row
            // that is bound.
            titleBook.setText(bookTitle(index));

            titleBook.setTextColor(resources.getColor(R.color.black2));

            titleBook.setVisibility(View.VISIBLE);

            playBookButton.setTag(index);
            playBookButton.setVisibility(View.VISIBLE);
            playBookButton.setOnClickListener( this );
            playBookButton.setOnLongClickListener( this );
        }


        Logger.getInstance().logInfo(SelectBookAdapter.class.getName(), "D9_10");

        return view;
    }




    /**
     * Clears pendingAdd first, so a 1016 result arriving later removes no slot.
     */
    @Override
    public void onClick(View v) {

        pendingAdd=false;

        int id = v.getId();
        int index;
        if (id == R.id.buttonStartPlayer_) {
            index = (Integer) v.getTag();
        } else {
            id = v.getId();
            index = (Integer) v.getTag();
        }


        if (id == R.id.buttonStartPlayer_) {

            View parent = (View) v.getParent();

            TextView textView = parent.findViewById(
                    R.id.title_book);

            // The title may sit one level above the button's parent, so the grandparent is
            // searched as well. If neither holds it, playback still starts.
            if (textView == null) {
                textView = ((View) parent.getParent())
                        .findViewById(R.id.title_book);
            }

            if (textView != null) {
                textView.setText(bookTitle(index));
                textView.setTextColor(resources.getColor(R.color.select_color));
            }

            playBook(index);

        } else {
            switch (id) {

                // A short tap re-picks the file or folder of this slot; a long press adds a new
                // slot instead.
                case R.id.folder_plus_main_menu: {
                    selectDirectory((Integer) v.getTag());
                    }
                break;

                case R.id.folder_up_main_menu:
                    moveBookUp(index);
                    break;

                case R.id.folder_down_main_menu:
                    moveBookDown(index);
                    break;

                // A short tap only empties the slot; a long press asks for confirmation and also
                // deletes the folder on disk.
                case R.id.folder_remove_main_menu:
                    removeBook(index);
                    clearSelection();
                    break;

            }
        }
    }

    /**
     * Every long press closes the host first. Returning true consumes the event, so no click
     * follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        pendingAdd=false;

        closeHost();

        int id = v.getId();
        int index = 0;
        if (id == R.id.buttonStartPlayer_) {
            index = (Integer) v.getTag();
        } else {
            id = v.getId();
            index = (Integer) v.getTag();
        }

        id = v.getId();

        if (id == R.id.buttonStartPlayer_) {
            // Marks the row as selected so that getView draws its menu.
            selectedPosition = index;
            notifyDataSetChanged();

        } else {
            switch (id) {

                case R.id.folder_plus_main_menu:
                    addBook();
                    break;

                case R.id.folder_up_main_menu:
                    moveBookToTop(index);
                    break;

                case R.id.folder_down_main_menu:
                    moveBookToEnd(index);
                    break;

                case R.id.folder_remove_main_menu:
                    confirmDelete(index);
                    break;

            }
        }

        return true;
    }
}
