/*
 * Runs the screen for one audio playlist: it builds or loads the playlist, shows it in a list, and
 * drives a bound AudioService with play, pause, stop, skip, shuffle and repeat controls. onCreate
 * either builds the playlist straight from resource arrays or asks Audio74338_PlaylistManager to
 * load or expand it; the answer arrives through the playlist receiver, which sets the playlist
 * field and calls back into bindListAdapter, updateModeIcons and savePlaylist. onStart binds the
 * audio service and registers three receivers, and onStop undoes both, so service and broadcast
 * state exist only between those calls. Many fields are package-visible and static helpers forward
 * to private methods because the receivers, listeners and runnables share them. Shuffle and repeat
 * modes persist in shared preferences, and the track info dialog fetches metadata on background
 * tasks and posts results back through handler.
 */
package com.ixvoro.arro04;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio74338 extends SherlockListActivity implements View.OnClickListener {

    private static boolean sEnabled = true;
    /**
     * Shared by all instances; onCreate asks it whether the action bar should use home-as-up.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
    private Audio74338$PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private PlaybackTask playbackTask;
    /** Content view of the track info dialog. */
    private View infoView;
    /**
     * Vertical scroll offset of the track info dialog; saved with the instance state, read back in
     * onCreate, and set to 0 by resetTrackInfoScroll.
     */
    int infoScrollY;
    /** Title shown at the top of info view */
    String infoTitle;
    /** Album shown in info view */
    String infoAlbum;
    /**
     * Artist, year, stream status and description texts for the info dialog; a null or empty value
     * hides that whole section in onPrepareDialog.
     */
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /** The item whose track info is being fetched. */
    AudioItem pendingItem;
    /**
     * The running metadata task; onDestroy cancels it, and showTrackInfo or clearInfoTask set it
     * back to null.
     */
    InfoTask infoTask;
    /**
     * Compared with a stream URI in differsFromFailedUrl. It is volatile, so a read on the UI thread
     * sees the latest write from any thread.
     */
    volatile String lastFailedUrl;
    /**
     * True when the track arrays describe a playlist that must be expanded; then onStop saves it
     * and onRestart reloads or re-expands it.
     */
    private boolean expandable;
    /**
     * When set, the next bindListAdapter call that finds both a playlist and a bound service may
     * start track 0, then clears the flag.
     */
    boolean autoPlayPending;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * List scroll state taken from onSaveInstanceState or onRestoreInstanceState, applied once in
     * onResume and then dropped.
     */
    private Parcelable listState;
    /** A reference to the "refresh" menu item in the ActionBar */
    private MenuItem refreshItem;
    /** True if a progress indicator should be displayed as soon
     *  as the "refresh" menu item is restored in onCreateOptionsMenu */
    private boolean progressPending;
    /**
     * Keeps the refresh menu item in the menu; true for expandable playlists and kept across
     * recreation.
     */
    private boolean needRefreshAction;
    /** True if "Track Info" is being displayed */
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indexes in the click and context menu handlers, and
     * subtracted when scrolling to the current track.
     */
    private int listOffset;
    /**
     * The playlist shown in the list; null until it is built, loaded or expanded. The playlist
     * receiver replaces it with the manager's current playlist.
     */
    Playlist playlist;
    PlaylistLoader pendingLoad;
    /** Progress bar showing the state of the current track. */
    SeekBar seekBar;
    /** Displays the current time position of the current track. */
    TextView currentTimeView;
    /** Displays the total time for the current track. */
    private TextView totalTimeView;
    /** A spot (above progress bar) to show the currently-playing track. */
    private TextView titleView;
    /** The background image. */
    private ImageView backgroundImage;
    /**
     * Play and pause share one spot: updatePlayPauseButtons makes exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /** Text shown as the track title. */
    String statusText;
    /**
     * Set when the service connects and set to null in onDestroy; it stays null until the binding
     * completes, so callers check it first.
     */
    AudioService audioService;
    private Audio74338$AudioServiceReceiver audioReceiver;
    boolean cacheBound;
    /**
     * When this is null, the download and delete actions start AudioCacheService with an intent
     * instead of calling it.
     */
    AudioCacheService cacheService;
    private Audio74338$SetRingtoneReceiver ringtoneReceiver;
    /** Theme id used for the action bar. */
    int themeId = -1;
    /**
     * Read again from the podcast preferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * bindRequested is set as soon as bindService is called, before bound; together they keep
     * onStart from binding twice and let onStop unbind a binding that is still pending.
     */
    boolean bound = false;
    private boolean bindRequested = false;
    /**
     * Per-action switches for the context menu; each gates both adding the item and acting on it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /** True if the "share" option is enabled. */
    private boolean shareMenuEnabled = true;
    boolean prepared = false;
    /**
     * Created together with the activity, so runnables posted from background task callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * The same connection object goes to bindService in onStart and playTrack and to unbindService
     * in onStop.
     */
    private ServiceConnection audioConnection = new AudioConnection(this);
    private ServiceConnection cacheConnection = new CacheConnection(this);
    /**
     * Toggles the current-time label while paused; the receivers, startTimeBlink and stopTimeBlink
     * turn it on and off.
     */
    MediaControls blinkTimer = new MediaControls(new ControlsCallback(this));
    /**
     * Posted on the seek bar one second later by refreshSeekBar whenever the track is playing.
     */
    Runnable seekUpdater = new SeekUpdater(this);

    /**
     * Formats a millisecond value with TimeFormatter.format.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Builds the "listening to" text for the specified item.
     * 
     * @param item The item. Can be {@code null}.
     * @return the formatted text.
     */
    private String formatTrackLabel(AudioItem item) {
        // Worked example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)".
        // If the item has a link, a space and the URI follow. With an empty title the URI alone is
        // used, without details. A null item gives an empty label. A non-empty label is wrapped in
        // R.string.listening_to; an empty one stays empty so callers fall back to the station name.
        String label;
        if (item != null) {
            label = item.getTitle();
            if ((label != null) && (label.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details appear only when at least one of artist, album or year is non-empty, and
                // a missing part leaves no stray comma. Example: album "B" and year "1999" with no
                // artist give "Song (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }
                if (item.shouldShareUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.getUri();
                }
            } else {
                // Without a title the label is the bare URI, and shouldShareUri is not consulted.
                String uri = item.getUri();
                if ((uri != null) && (uri.length() > 0)) {
                    label = item.getUri();
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : label;
    }

    /**
     * Asks SetRingtoneService to install a playlist item as ringtone, notification or alarm sound.
     * It needs mounted external storage, a playlist, a valid position and a track that isn't a
     * live stream, and a ringtone also needs a phone; each failed check shows its own toast
     * instead. ringtoneType must be one of the three RingtoneManager types, since the error toasts
     * pass it to getTypeLabel, which throws for any other value.
     */
    private void setAsSound(int position, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.getTrackType().isLiveStream()) {
                        if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // We can't set the ringtone without a phone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Show toast message indicating that the SDCard is not available.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the cached playlist file, passing maxAgeMilliseconds as
     * the allowed age. onCreate passes 0 while track info is shown or being fetched and one day
     * otherwise; onRestart passes one day. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED through the playlist receiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ixvoro.arro04.Audio74338.PlaylistManager.action.LOAD", null, this, Audio74338_PlaylistManager.class);
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74338_playlist.json");
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list and restores the list position.
     * 
     * @param listView The list view.
     */
    private void bindListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                // The first call creates the adapter; later calls put the new playlist into the
                // existing adapter, so the list view keeps it.
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio74338));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // These are the activity's private preferences, separate from the AudioActivity file
            // that holds the modes.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Restores the row and pixel offset that savePreferences stored; the defaults 0
                // and 0 put the list at the top.
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Auto-play needs a bound service; if there is none yet, the flag stays set for a
            // later call.
            if (autoPlayPending && (playlist != null) && (audioService != null)) {
                boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isThisPlaylist): start track 0 if
                // nothing plays, or if another playlist is paused.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Static forwarders like this one let the receivers and helper classes, which are separate
     * classes, reach private methods.
     */
    static void bindListAdapter(Audio74338 audio, ListView listView) {
        audio.bindListAdapter(listView);
    }

    /**
     * Fills the track info fields of a live stream from its metadata. item must be non-null. With
     * no result (null or PlaybackResult.empty()), only the title is set and the stream section is
     * empty. Artist, album and year are always cleared. Example: title "Radio", song "Tune" gives
     * "Radio", a blank line, then "Tune".
     */
    static void setTrackInfo(Audio74338 audio, AudioItem item, PlaybackResult result) {
        // The != check compares with the object PlaybackResult.empty() returns, so that object
        // counts as having no metadata.
        if ((result != null) && (result != PlaybackResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                audio.infoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                audio.infoTitle = item.getTitle();
            }
            // The status line reads online for any non-zero status; current and unique listeners,
            // peak, max and bitrate follow, one per line.
            audio.infoShoutcast = new StringBuilder()
                    .append(result.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners()))).append(lineSeparator)
                    .append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.getPeakListeners())))
                    .append(lineSeparator)
                    .append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(result.getMaxListeners())))
                    .append(lineSeparator)
                    .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(result.getBitrate())))
                    .toString();
        } else {
            audio.infoTitle = item.getTitle();
            audio.infoShoutcast = "";
        }
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoDescription = item.getDescription();
    }

    /**
     * Shows the track info of the specified item on the UI thread.
     * 
     * @param item The item.
     * @param playbackResult The stream metadata.
     */
    private void showTrackInfo(AudioItem item, PlaybackResult playbackResult) {
        // Clearing infoTask and pendingItem marks the fetch as finished, so onSaveInstanceState no
        // longer stores the item for fetching again.
        infoTask = null;
        pendingItem = null;

        // Must execute UI updater on UI thread.
        if (handler != null) {
            handler.post(new TrackInfoReadyRunnable(this, item, 
                         playbackResult));
        }
    }

    /**
     * Updates the shuffle mode indicator.
     * 
     * @param mode The shuffle mode.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        // Any mode other than SHUFFLE shows the off icon.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode.
     * 
     * @param mode The shuffle mode.
     * @param message A toast message. Can be {@code null} or empty.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        // Set the mode for both the current playlist and for the service's playlist.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // The local playlist is shuffled again on every switch to SHUFFLE.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // A service playlist whose order already equals the local one is not shuffled again,
            // so the two stay in step; one with a different order, or any when there is no local
            // playlist, gets its own shuffle.
            if ((mode == PlaylistMode.SHUFFLE) &&
                ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        
        // Save the preference, so we can use it after the next launch.
        SharedPreferences state = getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor stateEditor = state.edit();
            if (stateEditor != null) {
                // Stored as the enum name; getShuffleMode reads it back with valueOf, so renaming
                // a constant would make a saved value throw.
                stateEditor.putString("PLAYLIST_MODE", mode.name());
                stateEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the "Repeat" mode indicator.
     * 
     * @param mode The repeat mode.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the "Repeat" behavior.
     * 
     * @param mode The repeat mode.
     * @param message A toast message. Can be {@code null} or empty.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            // Repeat is set on the service itself and on the local playlist, while shuffle is set
            // on the service's playlist.
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);
        
        // Save the preference, so we can use it after the next launch.
        SharedPreferences state = getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor stateEditor = state.edit();
            if (stateEditor != null) {
                // Stored as the enum name; getRepeatMode reads it back with valueOf, so renaming a
                // constant would make a saved value throw.
                stateEditor.putString("REPEAT_MODE", mode.name());
                stateEditor.commit();
            }
        }
      
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the appropriate play/pause button states for
     * the current playlist status.
     * 
     * @param isPlaying Set to {@code true} if the player is
     * playing, {@code false} if the player is not playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only if the caller says playing and the service plays this playlist;
        // otherwise play shows. Example: another screen's playlist is playing, so playing stays
        // false and the play button is visible.
        boolean playing = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean access$3300() {
        return true;
    }

    /**
     * True only when the cache service is bound, uri is non-empty, and a file exists at the cache
     * path for it.
     */
    static boolean isCached(Audio74338 audio, String uri) {
        return (audio.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audio.cacheService.getPath(uri)).exists();
    }

    /**
     * Determines if the specified URL is non-null and different from the last failed one.
     * 
     * @param url The URL.
     * @return  {@code true} if 'url' is non-null and different from lastFailedUrl;
     * {@code false} otherwise.
     */
    private boolean differsFromFailedUrl(String url) {
        // A null lastFailedUrl makes every non-null value count as new.
        return ((url != null) && !url.equals(lastFailedUrl));
    }

    /**
     * Starts playing a track.
     * 
     * @param position The position of the track to play.
     */
    private void playTrack(int position) {
        // The list adapter must already be set, since the item is read from it.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
 
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if ((item != null) && (audioService != null)) {
            // The service gets this playlist and a start intent naming the track, with auto-resume
            // switched off first.
            audioService.setPlaylist(playlist);
            audioService.updatePlaylist();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", position);
            startService(intent);
            
            // Clearing titleView makes refreshSeekBar take the title from the service again on its
            // next run.
            titleView = null;
            // If not bound yet, the same intent is used to bind; the seek bar is refreshed right
            // away only when already bound.
            if (!bound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    static void showTrackInfo(Audio74338 audio, AudioItem item, PlaybackResult result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track index and
     * player state. It returns without changes when the service's playlist is neither the same as
     * audio.playlist nor a match for newPlaylist. The track is looked up by item and then by URI
     * when the service's own index is -1 or doesn't point at its current item.
     */
    static void syncServicePlaylist(Audio74338 audio, Playlist newPlaylist) {
        if ((audio.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isSameAs(audio.playlist)) {
                    // The player is playing a different playlist. Don't try to attach.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1)
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), audio.audioService.getCurrentItem())) {
                        // Find the track that the player is playing.
                        AudioItem audioItem = audio.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.setPlayerState(audio.audioService.getPlayerState());
            }
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.updatePlaylist();
        }
    }

    static void updatePlayPauseButtons(Audio74338 audio, boolean isPlaying) {
        audio.updatePlayPauseButtons(isPlaying);
    }

    /**
     * Displays a toast message using the singleton Toast object.
     * 
     * @param message A message to display.
     */
    private void showToast(String message) {
        // A null or empty message shows nothing.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Debug logging is off, so this always returns false.
     */
    static boolean isDebugLogging() {
        return false;
    }

    static boolean differsFromFailedUrl(Audio74338 audio, String url) {
        return audio.differsFromFailedUrl(url);
    }

    /**
     * Gets the label for the specified type.
     * 
     * @param type The type.
     * 
     * @return the label for the specified type. Never returns {@code null}.
     * 
     * @throws IllegalArgumentException thrown if the method is called with an unknown value.
     */
    private String getTypeLabel(int type) {
        String typeString;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeString = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeString = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeString = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeString;
    }

    private void setTotalTime(String text) {
        // The view is looked up lazily, as in setCurrentTime and setTrackTitle, so a call before
        // the view exists changes nothing on screen.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    static boolean access$4400() {
        return true;
    }

    static int resetTrackInfoScroll(Audio74338 audio) {
        audio.infoScrollY = 0;
        return 0;
    }

    /**
     * Sets the current time text.
     * 
     * @param text The new text.
     */
    final void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    static boolean isAutoResume() {
        return false;
    }

    static AudioItem clearPendingItem(Audio74338 audio) {
        audio.pendingItem = null;
        return null;
    }

    /**
     * Builds a named playlist with the saved modes (the builder gets no tracks), publishes it as
     * the manager's current playlist, then asks the manager to fill it from the four resource
     * arrays. The progress wheel stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.ixvoro.arro04.Audio74338.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio74338_PlaylistManager.class);

        Playlist playlist = new PlaylistBuilder(this)
                                    .setName("Audio74338/playlist_478678_503402_74338")
                                    .setExpandMode(ExpandMode.AUTOMATIC)
                                    .setPlaylistMode(getShuffleMode())
                                    .setRepeatMode(getRepeatMode())
                                    .setOwnerClassName(getClass().getName())
                                    .build();
        // The local playlist shadows the field; if build returns null, bindListAdapter binds
        // whatever the field already holds.
        if (playlist != null) {
            Audio74338_PlaylistManager.setCurrentPlaylist(playlist);
            // These are the same four arrays onCreate uses to build a playlist that doesn't need
            // expanding.
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74338_track_files);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74338_track_titles);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74338_track_descriptions);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74338_track_types);
            // Same FILENAME as loadPlaylist and savePlaylist, so a later load reads the saved
            // expansion.
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74338_playlist.json");
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    final void setTrackTitle(String text) {
        // statusText is kept even when the view isn't found, so the text survives in the saved
        // state and in the receiver's Stopped and now-playing checks.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    static InfoTask clearInfoTask(Audio74338 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * Gets the current repeat mode.
     * 
     * @return the current RepeatMode.
     */
    final RepeatMode getRepeatMode() {
        // The playlist, service and OFF fallbacks are used only when no preferences object is
        // returned; a stored name that isn't a constant makes valueOf throw.
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Gets the current shuffle mode.
     * 
     * @return the current shuffle mode.
     */
    final PlaylistMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
        PlaylistMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else {
                if (audioService != null) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Saves the list position and player state in the preferences.
     */
    private void savePreferences() {
        // Stores the first visible row and its pixel offset, which bindListAdapter passes to
        // setSelectionFromTop. Example: row 5 scrolled 20 px up stores index 5 and top -20.
        int index = getListView().getFirstVisiblePosition();
        View firstItemView = getListView().getChildAt(0);
        int top = (firstItemView == null) ? 0 : firstItemView.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // The player state and current index are saved only when a playlist exists,
                    // and name() needs a non-null state.
                    PlayerState playerState = playlist.getPlayerState();
                    editor.putString("playerState", playerState.name());
                    int track = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", track);
                }
                editor.commit();
            }
        }
    }

    /**
     * Determines if the player is playing this playlist.
     * 
     * @return {@code true} if the player is playing this playlist, {@code false}
     * if the player isn't playing this playlist.
     */
    final boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Stops blinkTimer, which the Paused state starts, and leaves the current time visible.
     */
    static void stopTimeBlink(Audio74338 audio) {
        if ((audio.blinkTimer != null) && (audio.currentTimeView != null)) {
            audio.blinkTimer.stopBlinking();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports none, which
        // hides and blocks the ringtone option.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Creates the share intent with the text for the current track.
     * 
     * @return the created intent.
     */
    private Intent createShareIntent() {
        // Prefers the service's now-playing text, plus the item URI when it should be shared.
        // Without a service track, the playlist's current item is labelled by formatTrackLabel,
        // and if the text is still empty it names the action bar title.
        String track = "";
        if ((audioService != null) && audioService.hasTrack()) {
            String sourceTitle = audioService.getNowPlayingText();
            if ((sourceTitle != null) && (sourceTitle.length() > 0) && !sourceTitle.equals(getString(R.string.no_track))) {
                track = getString(R.string.listening_to, sourceTitle);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if ((audioItem != null) && audioItem.shouldShareUri()) {
                if (track.length() > 0) {
                    track += " ";
                }
                track += audioItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem item = playlist.getCurrentItem();
            track = formatTrackLabel(item);
        }

        String trackLabel = track.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId)) : track;
            
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
        return intent;
    }

    /**
     * Displays an indefinite progress indicator (i.e., a progress wheel) in the ActionBar.
     */
    private void showProgressIndicator() {
        // Before onCreateOptionsMenu has found the refresh item, the request is kept in
        // progressPending and carried out there.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    static void resetSeekBar(Audio74338 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    /**
     * Hides the progress wheel (if it's visible).
     */
    final void hideProgressIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Also drops a pending request, so a wheel asked for before the menu existed won't appear
        // later.
        progressPending = false;
    }

    /**
     * Initializes the seek bar and schedules its updates.
     */
    final void refreshSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration in the units the position uses, so
                    // progress maps straight to the time label.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int mseconds = audioService.getCurrentPosition();
                    // -1 marks an unknown position or duration; both fall back to 0:00.
                    if (mseconds != -1) {
                        seekBar.setProgress(mseconds);
                        setCurrentTime(TimeFormatter.format(mseconds));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Only a playing track schedules seekUpdater, one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every refresh.
                seekBar.setOnSeekBarChangeListener(new TrackSeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Seeking is disabled while the service is absent or plays another playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the playlist in the application cache.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.ixvoro.arro04.Audio74338.PlaylistManager.action.SAVE", null, this, Audio74338_PlaylistManager.class);
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74338_playlist.json");
        // The manager saves its static current playlist, so that playlist is set before the
        // request starts.
        Audio74338_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static void startTimeBlink(Audio74338 audio) {
        if (audio.blinkTimer != null) {
            audio.blinkTimer.startBlinking();
        }
    }

    /**
     * The icons follow the preferences, not the playlist object.
     */
    static void updateModeIcons(Audio74338 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio74338 audio) {
        audio.playTrack(0);
    }

    static boolean clearAutoPlayPending(Audio74338 audio) {
        audio.autoPlayPending = false;
        return false;
    }

    static PlaylistLoader clearPendingLoad(Audio74338 audio) {
        audio.pendingLoad = null;
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Do nothing...
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /** 
     * Handles the click event for the player buttons.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the local playlist to the service first, so it always plays this
                    // screen's playlist, at its current index or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.updatePlaylist();    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent even when the service plays another playlist.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist; otherwise they
                // just move this playlist's pointer and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Go back to the previous track in the playlist.
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Advance to the next track in the playlist.
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                PlaylistMode mode = getShuffleMode();
                // The shuffle box toggles between the two modes.
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles a click on a context menu item. The group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // The item id carries the list position given in onCreateContextMenu, listOffset turns it
        // into a playlist index, and the group id picks the action.
        int position = item.getItemId();
        // -1 means no position, so the event goes to the superclass.
        if (position != -1) {
            position += listOffset;
            int groupId = item.getGroupId();
            switch(groupId) {
                case 1: {
                    // Ringtone
                    if (ringtoneEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    // Notification sound
                    if (notificationEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    // Alarm sound
                    if (alarmEnabled) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: {
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String enjoyingText = formatTrackLabel(audioItem);
                                // An empty label falls back to the action bar title, as in
                                // createShareIntent.
                                enjoyingText = enjoyingText.length() == 0 ? getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId)) : enjoyingText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, enjoyingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(position);
                    break;
                }
                case 15: {
                    // Play
                    playTrack(position);
                    break;
                }
                case 16: {
                    // Pause
                    if (audioService != null) {
                        boolean isPlayingThisPlaylist = false;
                        if (playlist != null) {
                            // First make sure we are playing the playlist that
                            // contains this item.
                            Playlist servicePlaylist = ((audioService != null)
                                ?
                                audioService.getPlaylist()
                                :
                                null
                            );
                            if (playlist.matches(servicePlaylist)) {
                                isPlayingThisPlaylist = true;
                            }
                            // Pausing acts only on the row that is the current track of the
                            // playlist the service plays; other rows are ignored.
                            if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.updatePlaylist();
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop
                    if (audioService != null) {
                        boolean isPlayingThisPlaylist = false;
                        if (playlist != null) {
                            // First make sure we are playing the playlist that
                            // contains this item.
                            Playlist servicePlaylist = ((audioService != null)
                                ?
                                audioService.getPlaylist()
                                :
                                null
                            );
                            if (playlist.matches(servicePlaylist)) {
                                isPlayingThisPlaylist = true;
                            }
                            // Same check as pause: only the current track of the playing playlist
                            // is stopped.
                            if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                                // Stop this track.
                                audioService.updatePlaylist();
                                audioService.setAutoResume(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    // Rewind
                    if (audioService != null) {
                        boolean isPlayingThisPlaylist = false;
                        if (playlist != null) {
                            // First make sure we are playing the playlist that
                            // contains this item.
                            Playlist servicePlaylist = ((audioService != null)
                                ?
                                audioService.getPlaylist()
                                :
                                null
                            );
                            if (playlist.matches(servicePlaylist)) {
                                isPlayingThisPlaylist = true;
                            }
                            boolean didSetProgress = false;
                            // Rewind seeks the current track to 0; for any other row only its
                            // cached progress is reset, which needs the cache service.
                            if (isPlayingThisPlaylist && playlist.isCurrentIndex(position)) {
                                audioService.updatePlaylist();
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                                didSetProgress = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                didSetProgress = true;
                            }

                            if (didSetProgress) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            // pendingItem is what dialog 3 reads in onPrepareDialog to start the
                            // fetch.
                            pendingItem = audioItem;
                            // Dialog 3 is the progress dialog, and preparing it starts the
                            // metadata fetch.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only cacheable tracks that aren't live streams are downloaded; without a
                        // bound cache service the request goes by intent, with AUTOPLAY true for
                        // download-and-play.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Same checks as download-and-play, with autoplay off.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Without a bound cache service the delete request goes by intent.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go to the superclass and skip setting handled.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Ignore an invalid color.
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        box = findViewById(R.id.indicator_repeat_box);
        if (box != null) {
            box.setOnClickListener(this);
        }

        boolean gettingTrackInfo = false;
        
        // themeId is read once; -1 means it isn't set yet.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }     

        ListView listView = getListView();
        // Long-pressing a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio74338_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // Restores the track info texts, status text and menu flags written by
        // onSaveInstanceState; a saved pendingItem means a metadata fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // If we were getting track info, start doing that again.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // See if we were showing a progress indicator.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Start loading or expanding the playlist.
        autoPlayPending = false;
        // autoPlayPending is reset above first. If the PlaylistManager is already loading or
        // expanding, no new request is made. The result then arrives through
        // PlaylistManagerReceiver, registered in onStart.
        if (!Audio74338_PlaylistManager.isLoadingOrExpanding(this)) {
            // A playlist that needs no expanding is built at once from the arrays and bound; an
            // expandable one is loaded by the manager, and the refresh action is kept.
            expandable = Playlist.isExpandable(this, R.array.Audio74338_track_types, R.array.Audio74338_track_files);
            if (!expandable) {
                playlist = new PlaylistBuilder(this)
                    .setName("Audio74338/playlist_478678_503402_74338")
                    .setTracks(this,
                        R.array.Audio74338_track_files,
                        R.array.Audio74338_track_titles,
                        R.array.Audio74338_track_descriptions,
                        R.array.Audio74338_track_types
                    )
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName())
                    .build();

                bindListAdapter(listView);
            } else {
                needRefreshAction = true;
                // 1 day, or no caching while track info is involved
                long loadPlaylistMilliseconds = (showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(loadPlaylistMilliseconds);
            }
        } else {
            // With a request already running and no saved state, expandable and needRefreshAction
            // are worked out from the arrays again; otherwise the restored values stand.
            if (savedInstanceState == null) {
                needRefreshAction = expandable = Playlist.isExpandable(this, R.array.Audio74338_track_types, R.array.Audio74338_track_files);
            }
            
            // A load operation is running; see if we want to display an indicator.
            if (Audio74338_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // The volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        
        AppUtil.initialize(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Adds items to the Context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Items are added with the raw list position as id; onContextItemSelected adds listOffset
        // again.
        int position = info.position + listOffset;

        if (playlist != null) {
            // Only valid positions get a menu, and the ringtone entry also needs a phone.
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneAvailable()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 0 is About, 2 the track info view, and 3 the progress dialog shown while metadata
        // loads.
        switch(id) {
            case 0: {
                // About
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            }
            case 2: {
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // infoView is kept so that onPrepareDialog and onSaveInstanceState can fill it and
                // read its scroll position.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(infoView)
                                .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                                .setOnCancelListener(new TrackInfoCancelListener(this))
                                .create();
                break;
            }
            case 3: {
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built now, so it reflects the track at the time the menu
                    // is created.
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item exists only for expandable playlists; a progress request made earlier
        // is carried out now that the item is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // If necessary, display an indeterminate progress indicator.
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();
        
        // Cancels the metadata task with interruption and drops the service and background image
        // references.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Handles the click event for a list item.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int trackPosition = position + listOffset;

        // Negative positions after the offset are ignored.
        if (trackPosition >= 0) {
            playTrack(trackPosition);
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh the main audio list.
            savePreferences();
            expandPlaylist();
            handled = true;
        } else if (id == R.id.share) {
            // Handle a share operation.
            startActivity(createShareIntent());
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            // The shuffle items report unhandled, so ActionBarHelper and the superclass still see
            // them.
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                // Set the player to repeat the current track.
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                // Set the player to repeat all tracks.
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            if (playlist != null) {
                // Jumping to the current track needs a bound service and a current index;
                // otherwise a toast says there is none.
                if (audioService != null && playlist.getCurrentIndex() != -1) {
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    return true;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else {
            handled = false;
        }

        // Unhandled ids go to ActionBarHelper first, then to the superclass.
        return handled ? true : (ActionBarHelper.handleMenuItem(this, item) ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);

        super.onPause();

        // The list position and player state are saved on every pause.
        savePreferences();

        // Cleared here; onRetainNonConfigurationInstance sets it again during a configuration
        // change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section's heading, divider and text are shown together when its text is
            // non-empty and hidden together otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && (infoView != null)) {
                TextView titleView;

                // Title
                titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((infoTitle != null) && (infoTitle.length() > 0)) {
                        titleView.setText(infoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                {
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Album
                {
                    View heading = infoView.findViewById(R.id.album_heading);
                    View line = infoView.findViewById(R.id.album_line);
                    TextView text = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Year
                {
                    View heading = infoView.findViewById(R.id.year_heading);
                    View line = infoView.findViewById(R.id.year_line);
                    TextView text = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Shoutcast
                {
                    View heading = infoView.findViewById(R.id.shoutcast_heading);
                    View line = infoView.findViewById(R.id.shoutcast_line);
                    TextView text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }

                // Description
                {
                    View heading = infoView.findViewById(R.id.description_heading);
                    View line = infoView.findViewById(R.id.description_line);
                    TextView text = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(infoDescription);
                            text.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new ScrollPositionRestorer(this, 
                                               scrollView));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // A stream URI equal to lastFailedUrl skips the network fetch. The info is then
                // shown with PlaybackResult.empty(), i.e. an empty stream section.
                if (audioItem.getTrackType().isLiveStream()) {
                    // Live stream: fetch the stream's metadata.
                    if (differsFromFailedUrl(audioItem.getUri())) {
                        // infoTask holds the task so that onDestroy can cancel it; the result goes
                        // to StreamInfoCallback.
                        pendingItem = audioItem;
                        StreamInfoCallback loadSuccess = new StreamInfoCallback(this, audioItem);

                        MetadataTask worker = new MetadataTask(loadSuccess);
                        infoTask = worker;

                        worker.execute(new String[] { audioItem.getUri() });
                    } else {
                        showTrackInfo(audioItem, PlaybackResult.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    FileInfoCallback metadataSuccess = new FileInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        // Read the metadata from the asset file.
                        MetadataLoader loader = new MetadataLoader(metadataSuccess);
                        infoTask = loader;
                        try {
                            String audioFile = audioItem.getUri();
                            // The playlist is null while it reloads after a configuration change.
                            String currentFolder = (playlist != null) ? playlist.getFolder() : null;
                            // Asset tracks are opened under the playlist folder, if there is one.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            if ((currentFolder != null) && (!"".equals(currentFolder))) {
                                audioFile = currentFolder + "/" + audioFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioFile);
                            loader.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // An asset that can't be opened clears the fetch state and posts the
                            // failure to the UI thread.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            // Must execute UI updater on UI thread.
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this, 
                                             audioItem));
                            }
                        }
                    } else {
                        LocalMetadataTask worker = new LocalMetadataTask(metadataSuccess);
                        infoTask = worker;
    
                        worker.execute(new String[] { audioItem.getUri() });
                    }
                }
            } else {
                // Must execute UI updater on UI thread.
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                PlaylistMode shuffleMode = getShuffleMode();
                // Checks the submenu item for the saved shuffle mode; anything but SEQUENTIAL
                // checks shuffle on.
                MenuItem modeItem = shuffleSubMenu.findItem((shuffleMode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                // Maps each repeat mode to its submenu item, with off as the default.
                switch (repeatMode) {
                    case OFF: {
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem modeItem = repeatSubMenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // An expandable playlist is refreshed on return: an EXPANDED status expands again, SAVED
        // reloads with a one-day limit, and other statuses do nothing.
        if (expandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio74338_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1 day
                long loadPlaylistMilliseconds = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(loadPlaylistMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is applied later, in onResume.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // listState is also kept in the field, so onResume applies it even without recreation.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        // pendingItem is saved only while a fetch runs, and its presence makes onCreate load the
        // playlist with no cache age.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only from a visible info dialog; otherwise none is stored and
        // onCreate restores 0.
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.updateTheme(actionBar, themeId);

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; bindRequested stops a second bind before the connection
        // reports back.
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixvoro.arro04.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, so repeated
        // starts register it once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio74338$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvoro.arro04.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio74338$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio74338$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs after registration so the controls reflect the service before the first broadcast
        // arrives.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (expandable && !Audio74338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The playback task is cancelled with interruption on every stop.
        if (playbackTask != null) {
            playbackTask.cancel(true);
            playbackTask = null;
        }

        // A binding still waiting for its connection is released too. Both flags reset so
        // onStart binds again.
        if (bound || bindRequested) {
            unbindService(audioConnection);
            bound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped; the lazy lookups find them again after the next start.
        titleView = null;
        seekBar = null;

        // A spinning wheel is hidden and a pending one is dropped.
        hideProgressIndicator();

        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
