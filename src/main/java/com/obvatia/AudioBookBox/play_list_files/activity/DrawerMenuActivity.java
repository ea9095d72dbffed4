/*
 * Holds the options menu and fills the navigation drawer from the same menu resource. getMenuResId
 * picks that resource from whether a book is open and the playback state's sub mode. refreshMenu
 * re-inflates it into the options menu captured by onCreateOptionsMenu, and the drawer listener
 * inflates it into a fresh menu each time the drawer starts settling. Drawer item clicks go to
 * onOptionsItemSelected, so both menus share one handler.
 */
package com.obvatia.AudioBookBox.play_list_files.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import app.playback.MenuAdapter;
import app.playback2.PlaybackManager;
import app.logging.Logger;

import com.obvatia.AudioBookBox.R;
import com.obvatia.preference.AudioBookPreferences;

import java.lang.reflect.Constructor;

/**
 * Base activity holding the options menu and the menu shown in the navigation drawer.
 */
public class DrawerMenuActivity extends AppCompatActivity {

    /**
     * Read by getMenuResId only while a book is open, and must be non-null then.
     */
    protected PlaybackManager playState;
    protected AudioBookPreferences settings;

    /**
     * Null until onCreateOptionsMenu runs; closeMenu and refreshMenu do nothing before that.
     */
    private Menu optionsMenu = null;
    protected Resources resources;

    /**
     * Modes 1 and 3 each have their own book menu, and any other mode uses the general book menu.
     * With no book open, the main menu is used whatever the mode.
     */
    private int getMenuResId() {
        if (!settings.isBookOpened()) {
            return R.menu.mainmenu;
        }
        switch (playState.getState().getSubMode()) {
            case 1:
                return R.menu.menubooksettingsuboff;
            case 3:
                return R.menu.menubooksettingsubon;
        }
        return R.menu.menubooksetting;
    }

    /**
     * Menu has no public constructor, so the internal MenuBuilder class is built by reflection
     * through its Context constructor. Any failure is logged and null is returned, and
     * showDrawerMenu passes that on to inflate.
     */
    private Menu createMenuBuilder(Context context) {
        Menu result = null;
        try {
            Class menuBuilderClass = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Constructor constructor = menuBuilderClass.getDeclaredConstructor(Context.class);
            result = (Menu) constructor.newInstance(context);
        } catch (Exception x) {
            Logger.getInstance().logException(x);
        }
        return result;
    }

    /**
     * A new menu is built on every call, so the drawer list always reflects the current book and
     * sub mode.
     */
    private void showDrawerMenu() {
        Menu menu = createMenuBuilder(getBaseContext());
        getMenuInflater().inflate(getMenuResId(), menu);
        ListView lv = (ListView) findViewById(R.id.left_drawer);
        lv.setAdapter(new MenuAdapter(getBaseContext(), menu) {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Reusing onOptionsItemSelected means subclasses handle drawer clicks and options
                // menu clicks in one place.
                return onOptionsItemSelected(item);
            }
        });
    }

    private void installIconFactory() {
        // LayoutInflater accepts a factory only once and throws if one is already set. This check
        // keeps repeated onCreateOptionsMenu calls from setting it again.
        if (getLayoutInflater().getFactory() != null) {
            return;
        }

        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // Only the internal icon menu item view is handled here. Returning null for any
                // other name lets the inflater create the view in its usual way.
                if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
                    try {
                        final View v = getLayoutInflater().createView(name, null, attrs);
                        // Setting the background is deferred to a later message on the current
                        // thread's looper, so it is applied after the inflater has finished with
                        // the view.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                v.setBackgroundColor(resources.getColor(R.color.main_menu_color_background));
                            }
                        });
                        return v;
                    } catch (InflateException e) {
                    } catch (ClassNotFoundException e) {
                    }
                }

                // An inflation or class lookup failure also falls through to null, leaving
                // creation to the inflater's default path.
                return null;
            }
        });
    }

    protected void closeMenu() {
        if (optionsMenu != null) {
            optionsMenu.close();
        }
    }

    protected void setupDrawer() {
        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // STATE_SETTLING is reached when the drawer animates toward either open or closed,
                // so the list is rebuilt then.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    showDrawerMenu();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }
        });
    }

    protected void refreshMenu() {
        if (optionsMenu != null) {
            MenuInflater inflater = getMenuInflater();
            // Clearing first keeps items from being added twice when the menu is refreshed.
            optionsMenu.clear();
            inflater.inflate(getMenuResId(), optionsMenu);
        }
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                optionsMenu.getItem(i);
                Logger.getInstance().logInfo("1");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set before subclass onCreate code continues, because PlayerActivity's
        // setupLayout reads settings.
        resources = getResources();
        settings = new AudioBookPreferences(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu reference is stored before refreshMenu, which fills it only when the reference
        // is non-null.
        optionsMenu = menu;
        refreshMenu();
        installIconFactory();
        return true;
    }

}
