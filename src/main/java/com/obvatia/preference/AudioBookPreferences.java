/*
 * Keeps audiobook folder paths in numbered slots, stored under keys made of CatName plus the slot
 * number, in a private preferences file. It also stores the slot number of the default book under
 * DefaultNumCat, plus the play state and the number of book slots. saveCategory writes a slot and
 * makes it the default. loadCategory and getDefaultBook read a slot back into one shared
 * ServerAddress, so a result a caller already holds changes on the next load. The move and swap
 * methods reorder slot contents in one editor batch, and getConfigRoot reads the inherited
 * default-preferences store.
 */
package com.obvatia.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvatia.AudioBookBox.R;

import app.media.service.ServerAddress;
import app.media.service.HostInfo;

import java.io.File;

public class AudioBookPreferences extends PreferenceStore implements HostInfo {
    /**
     * Private file AudioBooksBoxPrefsFile, separate from the default preferences that
     * PreferenceStore reads, so getIntPref never sees the keys kept here.
     */
    private SharedPreferences prefs;
    /**
     * One ServerAddress instance is reused. loadCategory and getDefaultBook overwrite its url and return the
     * same object to every caller.
     */
    private ServerAddress category;

    public AudioBookPreferences(Context context) {
        super(context);
        prefs = context.getSharedPreferences("AudioBooksBoxPrefsFile", Context.MODE_PRIVATE);
        category = new ServerAddress();
    }

    private String categoryKey(int numCat) {
        return "CatName" + numCat;
    }

    @Override
    public  boolean getPlayState() {
        return prefs.getBoolean("PlayState", false);
    }

    /**
     * A book is open when a default slot is stored and its path still exists.
     */
    public boolean isBookOpened() {
        return getDefaultBook() != null;
    }

    @Override
    public  String getConfigRoot() {
        // getIntPref yields 0 when the setting is missing or not a number, so only a stored number
        // other than 0 makes this return null instead of the files directory.
        return getIntPref(R.string.save_audiobook_position, 0) == 0 ?
               context.getFilesDir().getPath() : null;

    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public ServerAddress getDefaultBook() {
        // -1 means no default slot has been stored; loadCategory is called without saving, so
        // reading the default never rewrites it.
        int numCat = prefs.getInt("DefaultNumCat",   -1);
        if (numCat != -1 && loadCategory(numCat, false) != null) {
            File aFile = new File(category.url);
            // A regular file is replaced by its folder, e.g. /books/a/part1.mp3 becomes /books/a;
            // a folder path is returned as stored.
            if (aFile.exists() && aFile.isFile()){
                category.url = aFile.getParent();
            }
            return(category);
        }
        return null;
    }

    public void setPlayState(boolean value){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PlayState", value);
        editor.apply();
    }

    public int getAmountBooks() {
        int amountBooks = prefs.getInt("AmountBooks", 6);
        // Never below 6: a missing key gives 6, a stored 3 gives 6, a stored 10 gives 10.
        return (amountBooks < 6 ? 6 : amountBooks);
    }

    public ServerAddress loadCategory(int numCat, boolean isSaveNumCat) {
        // The shared url is overwritten before any check, so even a null return leaves it holding
        // the stored path or null.
        category.url = prefs.getString(categoryKey(numCat), null);
        if (category.url == null)
            return null;

        File aFile = new File(category.url);
        // A stored path whose file or folder no longer exists counts as an empty slot.
        if (!aFile.exists())
            return null;

        // Only a successful load with isSaveNumCat becomes the default slot; a failed load never
        // changes it.
        if(isSaveNumCat) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("DefaultNumCat", numCat);
            editor.apply();
        }
        return category;
    }

    public void setAmountBooks(int amountBooks) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AmountBooks", amountBooks);
        editor.apply();
    }

    public void saveCategory(int numCat, String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(categoryKey(numCat), url);
        // Saving a category also makes it the default for getDefaultBook.
        editor.putInt("DefaultNumCat", numCat);
        editor.apply();
    }

    /**
     * Moves the url at numSelect up to slot nextNumSelect and shifts the slots between down by
     * one. Reads go to prefs, which the pending editor leaves unchanged, so each read sees the old
     * value. Example with numSelect 2, nextNumSelect 4 and urls A, B, C: slot 4 gets A, slot 3
     * gets C, then slot 2 gets B, giving B, C, A. If nextNumSelect is not above numSelect, slot
     * numSelect is rewritten unchanged.
     */
    public void moveCategoryDown(int numSelect, int nextNumSelect) {
        SharedPreferences.Editor editor = prefs.edit();
        String curUrl;
        String nextUrl;
        String curName;
        String nextName;

        curName = categoryKey(numSelect);
        curUrl = prefs.getString(curName, null);

        while(nextNumSelect > numSelect) {
            nextName = categoryKey(nextNumSelect);
            nextUrl = prefs.getString(nextName, null); //Get url

            editor.putString(nextName, curUrl);//Save to box current position
            curUrl = nextUrl;
            nextNumSelect--;
        }
        editor.putString(curName, curUrl);
        // Every reorder leaves DefaultNumCat as is, so the default keeps its slot number even
        // though the url in that slot may now differ.
        editor.apply();
    }

    /**
     * Both urls are read before the editor opens, so the two writes exchange them; a missing slot
     * reads as null and that null goes into the other slot.
     */
    public void swapCategories(int pos1, int pos2) {
        String name1 = categoryKey(pos1);
        String name2 = categoryKey(pos2);
        String url1 = prefs.getString(name1, null);
        String url2 = prefs.getString(name2, null);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name1, url2);
        editor.putString(name2, url1);
        editor.apply();
    }

    /**
     * Mirror of moveCategoryDown for a lower target: the url at numSelect moves down to slot
     * nextNumSelect and the slots between shift up by one. Example with numSelect 4, nextNumSelect
     * 2 and urls A, B, C in slots 2 to 4: slot 2 gets C, slot 3 gets A, then slot 4 gets B, giving
     * C, A, B.
     */
    public void moveCategoryUp(int numSelect, int nextNumSelect) {
        SharedPreferences.Editor editor = prefs.edit();
        String curUrl;
        String nextUrl;
        String curName;
        String nextName;

        curName = categoryKey(numSelect);
        curUrl = prefs.getString(curName, null);

        while(nextNumSelect < numSelect) {
            nextName = categoryKey(nextNumSelect);
            nextUrl = prefs.getString(nextName, null); //Get url
            editor.putString(nextName, curUrl);//Save to box current position
            curUrl = nextUrl;
            nextNumSelect++;
        }
        editor.putString(curName, curUrl);
        editor.apply();
    }

}
