/*
 * Checks how ActionBarHelper.handleMenuItem answers the menu items every screen shares. It uses a
 * bare activity that builds dialog 0 with AboutDialogFactory. The about item is consumed and shows
 * the about dialog with the app name and version. Home is consumed and finishes the activity. Any
 * other item returns false, so the screen handles it.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DefaultMenuTest {

    /** Builds dialog 0 the way every screen's onCreateDialog does. */
    public static class ScreenActivity extends Activity {
        @Override
        protected Dialog onCreateDialog(int id) {
            // Dialog id 0 is the only one answered; any other id gets null.
            return id == 0 ? AboutDialogFactory.createAboutDialog(this) : null;
        }
    }

    private static boolean select(Activity activity, int itemId) {
        // The returned boolean reports whether the helper consumed the item; only the item id
        // matters to it here.
        return ActionBarHelper.handleMenuItem(activity, new ActionMenuItem(activity, 0, itemId, 0, 0, "item"));
    }

    @Test
    public void aboutItemShowsTheAboutDialogWithAppNameAndVersion() {
        Activity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        assertTrue(select(activity, R.id.about));
        // The looper is idled before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("About Arro Audio", Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
    }

    @Test
    public void homeClosesAScreenWithoutParentAndOtherItemsAreLeftToTheScreen() {
        Activity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // An item the helper does not handle returns false and leaves the activity running.
        assertFalse(select(activity, R.id.refresh));
        assertFalse(activity.isFinishing());
        assertTrue(select(activity, android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
