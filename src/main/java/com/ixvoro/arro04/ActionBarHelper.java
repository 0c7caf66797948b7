/*
 * Static helpers shared by every screen for its ActionBarSherlock bar and its common menu items. A
 * screen calls setupActionBar and applyTheme from onCreate and updateTheme from onStart. It passes
 * any menu item it did not handle itself to handleMenuItem. That method relies on each screen
 * creating the About dialog under id 0, and on the manifest naming a parent wherever home should
 * navigate up rather than close.
 */
package com.ixvoro.arro04;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar setup and the default menu items shared by every screen.
 */
public final class ActionBarHelper {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private ActionBarHelper() {
    }

    /** The app has one theme, the one the manifest gives the application. */
    public static int getThemeId(Context context) {
        return R.style.AppTheme;
    }

    public static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /** The manifest already applies the app's only theme to every screen, so nothing is left to do. */
    public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
    }

    /** See applyTheme: with one theme there is nothing to refresh. */
    public static void updateTheme(ActionBar actionBar, int themeId) {
    }

    /** The screen's title (its label, or the app name when it has none), used in share texts. */
    public static String getTitle(Activity activity, int themeId) {
        return activity.getTitle().toString();
    }

    public static String getParentActivityName(Activity activity) {
        // NavUtils reads the parent from the activity's manifest entry and returns null when none
        // is declared, which is the test handleMenuItem uses to choose between navigating up and
        // finish.
        return NavUtils.getParentActivityName(activity);
    }

    /**
     * Handles the default menu: the about item shows the About dialog (dialog 0 of every screen),
     * home goes up to the parent screen, or closes the screen when it has none.
     */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about) {
            activity.showDialog(0);
            return true;
        }
        if (id == android.R.id.home) {
            if (getParentActivityName(activity) != null) {
                NavUtils.navigateUpFromSameTask(activity);
            } else {
                activity.finish();
            }
            return true;
        }
        return false;
    }
}
