/*
 * The user-level tests that every screen's test inherits, each acting on the screen and then
 * checking what the user would see. Before each test, setup mounts storage, makes every media
 * source three minutes long and runs AsyncTasks inline. It also clears the manager's static
 * playlist and binds a real AudioService. open builds the activity, and pump hands each intent the
 * screen starts to AudioService, SetRingtoneService or the manager until none is left. Every
 * helper that acts ends with pump, so assertions always see the state after the services have
 * reacted.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The user-level tests every playlist screen shares (they all use the same ids, layouts and menus).
 * A screen's test only names its id: {@code public class Audio74333Test extends ScreenTestBase {
 * public Audio74333Test() { super("74333"); } }}. The screen is Audio&lt;ID&gt;, its tracks the
 * arrays Audio&lt;ID&gt;_track_*, its manager Audio&lt;ID&gt;_PlaylistManager; override the
 * protected getters where a screen differs. AudioService, SetRingtoneService and the manager run
 * as Robolectric runs services: {@link #pump()} hands them every intent the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    /**
     * The screen listens for this action to move its seek bar and time; the position test sends it
     * directly.
     */
    static final String POSITION_CHANGED = "com.ixvoro.arro04.broadcast.POSITION_CHANGED";
    /**
     * Every data source reports this length in milliseconds (three minutes), so it is the seek
     * bar's expected maximum.
     */
    private static final int DURATION = 180000;

    /**
     * The screen id, from which the activity, manager and resource names are all derived.
     */
    protected final String id;
    protected Application app;
    protected AudioService audio;
    protected ActivityController<? extends SherlockListActivity> controller;
    protected SherlockListActivity screen;
    /**
     * Increased before each AudioService delivery so that every onStartCommand gets a distinct,
     * rising start id.
     */
    private int startId;

    protected ScreenTestBase(String screenId) {
        id = screenId;
    }

    @SuppressWarnings("unchecked")
    protected Class<? extends SherlockListActivity> screenClass() throws Exception {
        // Class.forName throws when no class is named after the id, so a misnamed screen fails in
        // open rather than later.
        return (Class<? extends SherlockListActivity>) Class.forName("com.ixvoro.arro04.Audio" + id);
    }

    @SuppressWarnings("unchecked")
    protected Class<? extends IntentService> managerClass() throws Exception {
        return (Class<? extends IntentService>) Class.forName("com.ixvoro.arro04.Audio" + id + "_PlaylistManager");
    }

    protected String managerPrefix() {
        // For id 74333 this is com.ixvoro.arro04.Audio74333.PlaylistManager., followed by
        // action.EXPAND in expandWith.
        return "com.ixvoro.arro04.Audio" + id + ".PlaylistManager.";
    }

    protected String[] array(String screenId, String part) {
        // Looks up "Audio<screenId>_track_<part>" by name at run time, so the arrays of any screen
        // can be read. A missing array yields id 0, and getStringArray then throws.
        int res = app.getResources().getIdentifier("Audio" + screenId + "_track_" + part, "array", app.getPackageName());
        return app.getResources().getStringArray(res);
    }

    protected String[] titles() {
        return array(id, "titles");
    }

    /** External storage mounted, every media source 3 minutes long, AsyncTasks run inline. */
    @Before
    public void startServices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Maps a file descriptor to a key built from its offset. The metadata registered for an
        // asset in trackInfoShowsTheTrackTags and the source the screen opens for that asset
        // therefore get the same key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // Zero is the preparation delay, so every source reports DURATION and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // AsyncTask work runs on the calling thread, so list loads finish before the next
        // assertion; one test replaces this to hold tasks back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The manager's playlist is static and outlives a single test, so it is cleared before the
        // screen starts.
        managerPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bindService then connects to this same instance, so the test and the screen
        // share one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    /** Opens the screen as the launcher does and lets it settle. */
    protected SherlockListActivity open() throws Exception {
        controller = Robolectric.buildActivity(screenClass()).setup();
        screen = controller.get();
        pump();
        return screen;
    }

    /** Runs the main looper and hands each started intent to its service until all is quiet. */
    protected void pump() throws Exception {
        // Runs queued main-thread work first, so any startService calls it makes are recorded
        // before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent without an explicit component gets an empty name and is removed from the
            // queue without being delivered.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                // IntentServices are built fresh for each intent, and handleIntent runs their work
                // synchronously, as one delivery.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            } else if (name.equals(managerClass().getName())) {
                Robolectric.buildIntentService(managerClass(), intent).create().handleIntent();
            }
            // Handling an intent can post more work and start more services, so the loop idles
            // after each one and ends only when nothing is left to start.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        pump();
    }

    protected void tapRow(int position) throws Exception {
        shadowOf(screen.getListView()).performItemClick(position);
        pump();
    }

    protected TextView rowTitle(int position) {
        ListView list = screen.getListView();
        // Builds a fresh row from the adapter without a recycled view, so it works for rows that
        // are scrolled out of sight.
        View row = list.getAdapter().getView(position, null, list);
        return (TextView) row.findViewById(android.R.id.text1);
    }

    /** The current track's row is the one shown in bold. */
    protected int markedRow() {
        // -1 means no bold row; the assertion inside fails as soon as a second bold row appears.
        int marked = -1;
        for (int i = 0; i < screen.getListView().getCount(); i++) {
            TextView title = rowTitle(i);
            // Only the bold bit is tested, so a bold-italic title also counts as marked.
            if (title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0) {
                assertEquals("only one row is marked", -1, marked);
                marked = i;
            }
        }
        return marked;
    }

    protected boolean shown(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    protected String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    /** The options menu the way the action bar builds it for the user. */
    protected Menu optionsMenu() {
        // Create then prepare, as the action bar does, so that checked items reflect the current
        // shuffle and repeat modes.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    protected void option(int itemId) throws Exception {
        Menu menu = optionsMenu();
        // Goes through onMenuItemSelected with the options-panel feature, the same path a tap on a
        // menu item takes.
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
        pump();
    }

    /** Long-presses a row and picks the context-menu entry with this title. */
    protected void contextItem(int position, int titleRes) throws Exception {
        ListView list = screen.getListView();
        // getChildAt counts only visible children, so the list position is shifted by the first
        // visible one; the row must be on screen for this to work.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
        // The context menu shows as the latest AlertDialog, and its list adapter holds the
        // MenuItems, matched here by title.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        String title = app.getString(titleRes);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString())) {
                entries.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        // Reached when no entry carries that title, for example when the screen leaves it out of
        // the menu.
        throw new AssertionError("no context-menu entry " + title);
    }

    protected void send(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // Integers go in as int extras; any other value under a named extra is cast to String, so
        // another type throws ClassCastException. A null extra sends the bare action.
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (extra != null) {
            intent.putExtra(extra, (String) value);
        }
        app.sendBroadcast(intent);
        pump();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected void managerPlaylist(Playlist playlist) throws Exception {
        // Reaches the manager's non-public static setter by reflection; the null receiver works
        // only because the method is static.
        Method set = managerClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
    }

    /** Runs the manager's EXPAND with another screen's tracks on the given skeleton. */
    protected void expandWith(Playlist skeleton, String tracksOf) throws Exception {
        // The skeleton becomes the manager's current playlist before EXPAND runs, and null leaves
        // it with none.
        managerPlaylist(skeleton);
        Intent intent = new Intent(managerPrefix() + "action.EXPAND", null, app, managerClass());
        String[] parts = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < parts.length; i++) {
            // The four extras carry the array resource ids of screen tracksOf under the shared
            // PlaylistManager prefix, while the action uses this screen's own prefix; a missing
            // array puts 0 into its extra.
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra." + parts[i] + "_RES_ID",
                    app.getResources().getIdentifier("Audio" + tracksOf + "_track_" + names[i], "array", app.getPackageName()));
        }
        app.startService(intent);
        pump();
    }

    // a. it opens and lists its tracks

    @Test
    public void opensWithItsTracksAndControls() throws Exception {
        open();
        String[] titles = titles();
        // One row per title, in array order, with the play controls shown and pause hidden while
        // nothing plays.
        assertEquals(titles.length, screen.getListView().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i).getText().toString());
        }
        assertTrue(shown(R.id.play) && shown(R.id.prev) && shown(R.id.next) && shown(R.id.seekbar));
        assertFalse(shown(R.id.pause));
        assertTrue(screen.getListView().getChildCount() > 0);
    }

    // b. playing

    @Test
    public void stopOptionStopsAndPlayButtonPlaysTheCurrentTrackAgain() throws Exception {
        open();
        // Next with no current track starts the first track. After stop, that track stays current,
        // and play starts it again.
        click(R.id.next);
        assertTrue(audio.isPlaying());
        option(R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shown(R.id.play));
        // Stopping resets the shown time to the start.
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(titles()[0], audio.getCurrentItem().getTitle());
        assertEquals(0, markedRow());
        assertEquals(titles()[0], text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        open();
        // Tapping a row both plays its track and moves the bold mark to it.
        tapRow(1);
        assertTrue(audio.isPlaying());
        assertEquals(titles()[1], audio.getCurrentItem().getTitle());
        assertEquals(1, markedRow());
    }

    @Test
    public void pauseNextAndPreviousAct() throws Exception {
        open();
        tapRow(0);
        click(R.id.next);
        assertEquals(titles()[1], audio.getCurrentItem().getTitle());
        assertEquals(1, markedRow());
        click(R.id.prev);
        assertEquals(titles()[0], audio.getCurrentItem().getTitle());
        assertEquals(0, markedRow());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(titles()[0], audio.getCurrentItem().getTitle());
    }

    @Test
    public void positionBroadcastMovesSeekBarAndTime() throws Exception {
        open();
        tapRow(0);
        // 65000 ms is one minute and five seconds, shown as "1:05"; the bar's maximum is the
        // three-minute DURATION.
        send(POSITION_CHANGED, "com.ixvoro.arro04.extra.SEEK_POSITION", 65000);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        assertEquals(65000, seekBar.getProgress());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void timeBlinksWhilePausedOnly() throws Exception {
        open();
        tapRow(0);
        click(R.id.pause);
        List<Integer> seen = new ArrayList<>();
        // Six 300 ms steps span 1.8 s, long enough to see the time both visible and invisible
        // while paused. After play, four steps must all show it.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        click(R.id.play);
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(shown(R.id.time_current));
        }
    }

    // c. shuffle and repeat

    @Test
    public void shuffleAndRepeatBoxesChangeModesAndAreKept() throws Exception {
        open();
        click(R.id.indicator_shuffle_box);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(PlaylistMode.SHUFFLE, audio.getPlaylist().getPlaylistMode());
        // The repeat box cycles from off to the current track to all tracks and then back to off,
        // with a toast for each step.
        click(R.id.indicator_repeat_box);
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        click(R.id.indicator_repeat_box);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // Destroying and reopening the screen checks that the modes outlive the activity; they are
        // read back as checked menu items.
        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat_box);
        assertEquals(app.getString(R.string.repeat_is_off), toast());
        click(R.id.indicator_shuffle_box);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals(PlaylistMode.SEQUENTIAL, audio.getPlaylist().getPlaylistMode());
    }

    @Test
    public void modeSubmenusChangeModesAndAreKept() throws Exception {
        open();
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        assertEquals(PlaylistMode.SHUFFLE, audio.getPlaylist().getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, audio.getPlaylist().getRepeatMode());
        controller.pause().stop().destroy();
        open();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, audio.getPlaylist().getPlaylistMode());
        assertEquals(RepeatMode.OFF, audio.getPlaylist().getRepeatMode());
    }

    // d. the track context menu

    @Test
    public void trackInfoShowsTheTrackTags() throws Exception {
        open();
        // Registers tags for row 1's asset under the same offset-based key the screen's retriever
        // will use, so the info dialog can show them.
        AssetFileDescriptor afd = app.getAssets().openFd("Audio" + id + "/" + array(id, "files")[1]);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles()[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("An Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("An Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(array(id, "descriptions")[1],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void soundEntriesSetTheDefaultOfTheirType() throws Exception {
        open();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        for (int i = 0; i < types.length; i++) {
            // Each default starts unset, so a non-null value afterwards shows that the entry set
            // it.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // Math.min keeps the row on the list for screens with two tracks: for those, the alarm
            // entry uses row 1 instead of 2.
            contextItem(Math.min(i, lastRow()), entries[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        open();
        contextItem(lastRow(), R.string.audio_context_menu_share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is listening_to formatted with the row's title, for example "Listening
        // to Tone".
        assertEquals(app.getString(R.string.listening_to, titles()[lastRow()]), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneIsRefusedWithoutExternalStorage() throws Exception {
        open();
        // Storage is unmounted only after opening, so the refusal comes from the ringtone entry
        // itself. Its toast names the ringtone type and no default is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(0, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.ringtone)), toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    // e. the options menu

    @Test
    public void shareProviderHoldsTheShareIntent() throws Exception {
        open();
        tapRow(1);
        MenuItem share = optionsMenu().findItem(R.id.share);
        // Reads the provider's history file name by reflection and fetches ActivityChooserModel's
        // model for that file. The model's intent is what the share button sends, and after
        // tapping row 1 it must carry row 1's title.
        Object provider = ((ActionProviderWrapper) share.getActionProvider()).unwrap();
        Field file = provider.getClass().getDeclaredField("mShareHistoryFileName");
        file.setAccessible(true);
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, screen, file.get(provider));
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent intent = (Intent) getIntent.invoke(model);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(app.getString(R.string.listening_to, titles()[1]), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "h260dp")
    public void goToCurrentTrackOption() throws Exception {
        open();
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());
        // With nothing playing the option only toasts; resetting clears that toast, so assertNull
        // below shows the second use toasts nothing.
        ShadowToast.reset();
        tapRow(lastRow());
        // Scrolls back to the top so that the option has to bring the playing last row into view.
        screen.getListView().setSelection(0);
        pump();
        assertTrue("the short screen hides the last row", screen.getListView().getLastVisiblePosition() < lastRow());
        option(R.id.goto_current_track);
        assertTrue(screen.getListView().getLastVisiblePosition() >= lastRow());
        assertNull(toast());
    }

    @Test
    public void aboutShowsTheAboutDialog() throws Exception {
        open();
        option(R.id.about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(app.getString(R.string.about_dialog_title, app.getString(R.string.app_name)),
                shadowOf((AlertDialog) about).getTitle().toString());
    }

    @Test
    public void managerPlaylistReplacesTheList() throws Exception {
        open();
        // Uses another screen's tracks so the replaced list can be told apart; screen 65545
        // borrows from 74333.
        String other = id.equals("65545") ? "74333" : "65545";
        // The skeleton is named after this screen while its tracks come from the other screen.
        // Both the screen's list and the service's playlist must then show the other screen's
        // titles.
        expandWith(new PlaylistBuilder(app).setName("Audio" + id + "/playlist").build(), other);
        String[] titles = array(other, "titles");
        assertEquals(titles.length, screen.getListView().getCount());
        assertEquals(titles[0], rowTitle(0).getText().toString());
        assertEquals(titles[0], audio.getPlaylist().getItem(0).getTitle());
    }

    @Test
    public void failedExpansionKeepsTheListSilently() throws Exception {
        open();
        // With no skeleton the expansion fails, and the screen keeps its own tracks without
        // showing a toast.
        expandWith(null, id);
        assertNull(toast());
        assertEquals(titles().length, screen.getListView().getCount());
    }

    // f. state kept

    @Test
    @Config(qualifiers = "h260dp")
    public void configurationChangeKeepsPositionTrackAndInfoDialog() throws Exception {
        open();
        // Plays and scrolls to the last row on the short screen, then opens track info for the
        // first visible row. After recreation, the scroll, the bold row, the pause button and the
        // dialog for that same row must all be restored.
        tapRow(lastRow());
        screen.getListView().setSelection(lastRow());
        pump();
        int first = screen.getListView().getFirstVisiblePosition();
        assertTrue("the short screen scrolls", first > 0);
        contextItem(first, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        pump();
        assertEquals(first, screen.getListView().getFirstVisiblePosition());
        assertEquals(lastRow(), markedRow());
        assertTrue(shown(R.id.pause));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles()[first], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void trackInfoAskedWhileTheListReloadsAfterAConfigurationChange() throws Exception {
        open();
        // Every later AsyncTask is dropped, so after recreation the list reload never completes
        // and track info is restored while it is still pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(1, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Robolectric keeps shown dialogs apart, so the progress dialog is saved as Activity does.
        Bundle dialogs = new Bundle();
        // Stores the latest dialog's saved state under the activity's managed-dialog keys, so that
        // setup(state) shows it again.
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // Writes LOADING as the manager's stored status, so the recreated screen starts as if a
        // load were still running.
        app.getSharedPreferences("com.ixvoro.arro04.Audio" + id + ".PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller = Robolectric.buildActivity(screenClass()).setup(state);
        screen = controller.get();
        pump();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles()[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void stopAndStartKeepTheCurrentTrack() throws Exception {
        open();
        tapRow(1);
        // A stop and restart without recreation must keep row 1 current, playing and marked bold.
        controller.pause().stop();
        pump();
        controller.restart().start().resume();
        pump();
        assertEquals(1, markedRow());
        assertTrue(shown(R.id.pause));
        assertEquals(titles()[1], text(R.id.track_title));
    }

    // the start

    @Test
    public void activityLauncherStartsTheScreen() throws Exception {
        open();
        // The launcher resolves the "Audio<id>" name to the screen class and starts it as a new
        // activity.
        ActivityLauncher.launchActivityByName(screen, "Audio" + id, "screen");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screenClass().getName(), started.getComponent().getClassName());
    }

    /** The last row: screens ship two or three tracks. */
    protected int lastRow() {
        return titles().length - 1;
    }
}
