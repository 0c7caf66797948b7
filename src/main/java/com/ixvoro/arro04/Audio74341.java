/*
 * Connects a track list, a transport bar and a context menu to AudioService, sending commands as
 * explicit service intents and taking state back through three broadcast receivers. onStart binds
 * the player and registers the receivers; onStop saves an expandable playlist, unbinds,
 * unregisters and forgets cached views so the next start looks them up again. The screen's
 * playlist and the service's playlist are tracked separately and compared with matches, and
 * several actions reach the service only when they match, otherwise acting on the local playlist
 * alone or doing nothing. Track info for a context-menu item is fetched in background tasks
 * started while progress dialog 3 is prepared, and the text dialog 2 displays survives recreation
 * through the instance bundle.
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

/**
 * List screen for one fixed set of tracks (the R.array.Audio74341_* resources). It binds to
 * AudioService for playback and holds an AudioCacheService for downloads. An expandable playlist
 * is loaded and expanded by Audio74341_PlaylistManager and kept in Audio74341_playlist.json.
 * Otherwise it is built straight from resources in onCreate. Shuffle and repeat choices live in
 * the shared preferences file com.ixvoro.arro04.AudioActivity, not in the per-activity preferences.
 */
public class Audio74341 extends SherlockListActivity implements View.OnClickListener {
    private PlayerType playerType = PlayerType.STREAM;
    AudioService audioService;
    Playlist playlist;
    private Toast toast = null;
    /**
     * Cleared in onStop; while false, playTrack binds again after starting playback.
     */
    boolean isServiceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice before the connection
     * answers; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    /**
     * Switches for the ringtone, notification, alarm and share context-menu entries, all on from
     * the start; shareActionEnabled governs the action bar share provider.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private View trackInfoView;
    /**
     * Item whose track info dialog 3 is fetching; saved under GettingTrackInfo, and a restored
     * value tells onCreate that a fetch was under way.
     */
    AudioItem pendingItem;
    private CacheSyncTaskB cacheSyncTask;
    InfoTask loadTask;
    /**
     * Compared by differsFromFailedUrl before fetching live stream info and carried across
     * recreation under the key LastBad7Html.
     */
    volatile String lastFailedUrl;

    private static boolean autoResume = true;

    /**
     * Offset between list row positions and playlist indices: the click and context-menu handlers
     * add it and goto_current_track subtracts it.
     */
    private int listOffset;
    /**
     * -1 until onCreate reads the theme once; the share fallback uses it to get the screen title.
     */
    int themeId = -1;
    /**
     * List scroll state carried from onRestoreInstanceState to the next onResume and then dropped.
     */
    private Parcelable listState;

    AudioCacheService cacheService;

    boolean pendingPlay = false;

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    private boolean playlistExpandable;

    /**
     * A refresh spinner requested before the options menu existed; onCreateOptionsMenu shows it
     * once refreshMenuItem is found.
     */
    private boolean refreshPending;

    private final Handler uiHandler = new Handler();

    private MenuItem refreshMenuItem;

    private int displayRotation = -1;

    /**
     * Cleared in onStop, so every user either null-checks it or looks it up again.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, saved under StatusText and compared with the no_track
     * string by the receivers.
     */
    String statusText;

    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    private ServiceConnection playerConnection = new PlayerServiceConnectionA(this);

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    boolean cacheBound;

    private ServiceConnection playlistConnection = new CacheServiceConnectionA(this);

    private Audio74341$AudioServiceReceiver stateReceiver;

    private Audio74341$SetRingtoneReceiver ringtoneReceiver;

    private Audio74341$PlaylistManagerReceiver playlistReceiver;

    /**
     * Toggles the current time label through ToggleVisibilityTaskA while playback is paused.
     */
    MediaControls blinkTimer = new MediaControls(new ToggleVisibilityTaskA(this));

    /**
     * Posted on the seek bar one second later by updateSeekBar whenever the service is playing.
     */
    Runnable progressTicker = new ProgressUpdateTaskA(this);

    /**
     * One-shot request to play track 0, consumed by refreshList once a playlist and service exist;
     * onCreate starts it false.
     */
    boolean autoPlayPending;

    /**
     * True while the track info dialog is meant to be open; saved, and when restored it makes
     * onCreate load the playlist with no age allowance.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by dialog 2, set for streams by applyStreamInfo and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of dialog 2's scroll view, written to the bundle only while the dialog shows.
     */
    int scrollPosition;

    PlaylistLoader pendingLoad;

    /**
     * Builds the share line for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". If shouldShareUri is set, a space and the URI are appended. With an
     * empty title the URI alone is used. A non-empty line is wrapped in listening_to; an empty one
     * (null item, or no title and no URI) stays empty so callers fall back to the station name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            text = item.getTitle();
            if(text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                byte hasArtist = 0;
                if(artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }

                byte hasAlbum = 0;
                if(album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }

                byte hasYear = 0;
                if(year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }

                // Details keep the order artist, album, year, joined with ", " and skipping
                // blanks; title "Song" with only album "B" and year "2001" gives "Song (B, 2001)".
                if(hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = text + " (";
                    if(hasArtist != 0) {
                        details = details + artist;
                        if(hasAlbum != 0) {
                            details = details + ", " + album;
                        }

                        if(hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum != 0) {
                        details = details + album;
                        if(hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear != 0) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                // The URI follows the closing parenthesis inside the same wrapped line, as in
                // "Song (A) " followed by the URI.
                if(item.shouldShareUri()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.getUri();
                }
            } else {
                // A title-less item falls back to its URI whether or not shouldShareUri is set.
                String uri = item.getUri();
                if(uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }

        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * The type is a RingtoneManager type (ringtone, notification or alarm), the ones getTypeLabel
     * accepts. Checks run in order: external storage mounted, playlist present, index valid, not a
     * live stream, telephony present for ringtones. Each failure shows a toast and starts nothing.
     */
    private void setAsRingtone(int position, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if(item != null) {
                    if(item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeLabel(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel as extras; the
                        // receiver registered in onStart listens for the service's RINGTONE_SET
                        // and ERROR actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeLabel(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the playlist manager service to read Audio74341_playlist.json, accepting a saved copy
     * no older than maxAgeMillis; the outcome is expected as one of the manager broadcasts
     * registered in onStart.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixvoro.arro04.Audio74341.PlaylistManager.action.LOAD", null, this, Audio74341_PlaylistManager.class);
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74341_playlist.json");
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Creates the adapter on the first call and later only swaps the playlist into it, then
     * restores the list position savePreferences stored. A null listView does nothing at all, the
     * pending auto-start included.
     */
    void refreshList(ListView listView) {
        if(listView != null) {
            if(this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio74341));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Both values default to 0, the top of the list; listIndex 12 with listTop -40 puts
            // row 12 forty pixels above the list's top edge.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }

            // The pending auto-start plays track 0 only when the service is stopped, or paused on a
            // different playlist. The flag is cleared either way, so it fires at most once.
            if(this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // The && binds first: stopped, or paused while holding a different playlist; a
                // service paused on this same playlist is left paused.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Fills the track info fields for a live stream. Artist, album and year are always blanked and
     * the description always comes from the item, so only the title and the stream block depend on
     * the result.
     */
    void applyStreamInfo(AudioItem item, PlaybackResult info) {
        // Compared by reference, so only the exact object empty() returns, or null, counts as no
        // result.
        if(info != null && info != PlaybackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the title becomes the item title, a blank line and the song, for
            // example "Station", "", "Song" on three lines.
            if(info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }

            // Five lines: online when the status is nonzero and offline for 0, then current and
            // unique listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(info.getStatus() != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
                    .toString();
        } else {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * Ends a track info fetch. Clearing loadTask and pendingItem first means a later
     * onSaveInstanceState no longer records the fetch as running; PlayTrackTaskA then carries the
     * item and result to the UI thread.
     */
    void postTrackInfo(AudioItem item, PlaybackResult result) {
        this.loadTask = null;
        this.pendingItem = null;
        if(this.uiHandler != null) {
            this.uiHandler.post(new PlayTrackTaskA(this, item, result));
        }

    }

    /**
     * SHUFFLE shows the shuffle-on icon; SEQUENTIAL and any other mode show it off.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }

    }

    /**
     * Applies the mode to the screen's playlist and the service's playlist, updates the icon,
     * stores the mode, and shows message only when it is non-empty, so the options menu's null
     * messages stay silent.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        Playlist servicePlaylist = null;
        if(this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // Turning shuffle on leaves the service's playlist unshuffled when it already has the same
        // order as the freshly shuffled local one, so both keep one order; otherwise, or with no
        // local playlist, it gets its own shuffle.
        if(servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                boolean needsShuffle;
                if(this.playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    needsShuffle = true;
                }

                if(needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIcon(mode);
        // Stored in the shared file that getPlaylistMode reads, with commit writing synchronously.
        SharedPreferences preferences = this.getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }

    }

    /**
     * Sets the repeat mode on the service itself and on the screen's playlist, then stores it
     * where getRepeatMode reads it; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this screen's playlist, play in every other case. Both buttons are looked up on first
     * use.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if(playing && this.isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only with a cache service present and a non-empty URI whose cache file exists; the file
     * check runs on the calling thread.
     */
    boolean isTrackCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * True only for a non-null value that differs from lastFailedUrl; null input always gives false.
     * This method never updates lastFailedUrl.
     */
    boolean differsFromFailedUrl(String url) {
        String previous = this.lastFailedUrl;
        boolean changed = false;
        if(url != null) {
            if(!url.equals(previous)) {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Plays one track by index. The list adapter must already be set, since the item is read from
     * it, and without a service only the local index changes. Clearing titleView makes the next
     * updateSeekBar refresh the title from the service.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem item = (AudioItem)this.getListAdapter().getItem(position);
        if(item != null) {
            if(this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.updatePlaylist();
                // Auto-resume is switched off before the play intent reaches the service.
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", position);
                this.startService(intent);
                this.titleView = null;
                // The start intent doubles as the bind intent when no connection exists yet; with
                // one, the seek bar refreshes at once.
                if(!this.isServiceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }

        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track selected in it. A
     * service playlist that is neither the same as the screen's playlist nor matches newPlaylist
     * makes it return with nothing changed; a service with no playlist just receives the new one.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.checkState();
                if(!servicePlaylist.isSameAs(this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched in newPlaylist, first
                    // as an item and then by URI; for example index -1 with the current item's URI
                    // at position 6 in newPlaylist selects 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if(current != null) {
                            index = newPlaylist.indexOf(current);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index still -1 leaves newPlaylist's current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the new playlist carries the same playing, paused
                // or stopped state.
                newPlaylist.setPlayerState(this.audioService.getPlayerState());
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.updatePlaylist();
        }
    }

    /**
     * A single Toast is reused with its text replaced, so successive messages update one toast;
     * null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
        }

        return label;
    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Looks the label up on first use and does nothing when the layout has no such view.
     */
    final void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four Audio74341 resource arrays.
     * A playlist carrying only name, modes and owner goes into the manager's static current
     * playlist rather than the intent, and the receiver reads the result back from there. The
     * spinner stays until EXPANDED, an expansion error or onStop hides it.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.ixvoro.arro04.Audio74341.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio74341_PlaylistManager.class);
        Playlist expanded = (new PlaylistBuilder(this)).setName("Audio74341/playlist_478678_503402_74341").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
        if(expanded != null) {
            Audio74341_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74341_track_files);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74341_track_titles);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74341_track_descriptions);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74341_track_types);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74341_playlist.json");
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }

    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the receivers'
     * no_track checks see the latest text.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    /**
     * Reads REPEAT_MODE from the shared file, defaulting to OFF; a stored name that is not a
     * RepeatMode constant makes valueOf throw. The playlist and service fallbacks apply only when
     * no preferences object comes back.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else if(this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    void updateModeIcons() {
        this.updateShuffleIcon(this.getPlaylistMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Records the first visible row and its top offset, 0 when the list has no children, for
     * refreshList to restore. With a playlist it also stores the player state and current index.
     * Runs from onPause and before a manual refresh.
     */
    private void savePreferences() {
        int firstVisible = this.getListView().getFirstVisiblePosition();
        int top = 0;
        View firstChild = this.getListView().getChildAt(0);
        if(firstChild == null) {
            top = 0;
        } else {
            top = firstChild.getTop();
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", firstVisible);
                editor.putInt("listTop", top);
                if(this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * True whenever the service holds a playlist matching this screen's, in any player state,
     * stopped and paused included.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }

        return hasPhone;
    }

    /**
     * The text comes from the service's track when it has one, else from the local playlist's
     * current item, else from the screen title. In the service case the URI is appended after the
     * listening_to text, while buildNowPlayingText puts it inside; "Song" with a shareable URI
     * gives listening_to("Song"), a space and the URI.
     */
    private Intent buildShareIntent() {
        String text = "";
        if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            // The no_track placeholder is kept out of the shared text.
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem current = this.audioService.getCurrentItem();
            if(current != null && current.shouldShareUri()) {
                if(text.length() > 0) {
                    text = text + " ";
                }

                text = text + current.getUri();
            }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }

        if(text.length() == 0) {
            text = this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item the request is only remembered, and
     * the menu shows the spinner once built.
     */
    private void showRefreshProgress() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }

    }

    /**
     * Clears the pending request as well, so a later menu build does not restart the spinner.
     */
    final void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.refreshPending = false;
    }

    /**
     * Looks the seek bar up on every call, since onStop clears it. It is enabled only while the
     * service holds this screen's playlist, and a position or duration of -1 shows "0:00".
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is refreshed only when titleView is null, which playTrack and
                    // onStop arrange.
                    if(this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The ticker is posted only while playing, so a paused or stopped track leaves
                    // the bar still.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressTicker, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is attached on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBarListenerA(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Passes the current playlist through the manager's static slot and starts a save to the same
     * file name that requestPlaylistLoad and expandPlaylist use.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.ixvoro.arro04.Audio74341.PlaylistManager.action.SAVE", null, this, Audio74341_PlaylistManager.class);
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74341_playlist.json");
        Audio74341_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play hands this screen's playlist to the service first, so it plays from
                    // here even if another playlist was active; without a playlist it asks for
                    // track 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.updatePlaylist();
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    playIntent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                }
            } else {
                Intent actionIntent;
                if(id == R.id.pause) {
                    if(this.audioService != null) {
                        // Pause and stop go to the service whatever playlist it holds.
                        actionIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(actionIntent);
                    }
                } else if(id == R.id.stop) {
                    if(this.audioService != null) {
                        actionIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(actionIntent);
                    }
                } else if(id == R.id.prev) {
                    // Previous and next reach the service only when it holds this screen's
                    // playlist; otherwise they move the local current index and redraw the rows
                    // without playing anything.
                    if(this.isPlayingPlaylist()) {
                        actionIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(actionIntent);
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isPlayingPlaylist()) {
                        actionIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(actionIntent);
                    } else if(this.playlist != null) {
                        this.playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle_box) {
                    // The shuffle box flips between the two modes, with a toast naming the new
                    // one.
                    if(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        this.setShuffleMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat_box) {
                    // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                    // toast for each step.
                    RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * The menu item id carries the list row, and listOffset turns it into a playlist index; the
     * group id picks the action. Each known group counts as handled even when its checks skip the
     * work, unknown groups go to the superclass, and an id of -1 is passed on unchanged.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AudioItem audioItem = null;
        boolean handled = false;
        int position = item.getItemId();
        if(position != -1) {
            position += this.listOffset;
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneEnabled) {
                        this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if(this.shareEnabled) {
                        String shareText;
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(position);
                            if(selected != null) {
                                shareText = this.buildNowPlayingText(selected);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            // The item is kept for onPrepareDialog, which starts the fetch when
                            // dialog 3 appears.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        // Only cacheable, non-live items are downloaded, directly through a bound
                        // cache service or else through a DOWNLOAD intent. Group 11 passes true as
                        // the third argument where the intent sets AUTOPLAY true; group 12 passes
                        // false to both.
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                                downloadIntent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    this.playTrack(position);
                    break;
                case 15:
                    this.playTrack(position);
                    break;
                case 16:
                    // Pause acts only on the row that is current in the playlist the service is
                    // playing.
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.updatePlaylist();
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.updatePlaylist();
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        // The current row of the playing playlist is rewound to 0 and its stored
                        // cache progress reset; any other row only has its cache progress reset,
                        // which needs the cache service. The rows are redrawn only when one of
                        // these happened.
                        handled = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if(handled) {
                            this.audioService.updatePlaylist();
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            handled = true;
                        }

                        if(handled) {
                            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete
                    if(this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            // Removes the item's cached copy, directly when the cache service is
                            // bound and otherwise through a DELETE intent.
                            if(this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.ixvoro.arro04.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls and wires the buttons, restores saved state, then obtains the playlist.
     * If the manager is neither loading nor expanding, an expandable playlist is requested from
     * the saved file and any other is built from resources at once. While the manager is busy the
     * screen waits for its broadcast, and only a fresh start recomputes expandability.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.setContentView(R.layout.audio_list);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView)controls.findViewById(R.id.track_title);
                if(trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // keep the layout's text color
                    }
                }
            }
        }

        // Play, pause, previous, next and both indicator boxes all route to onClick.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        View indicatorBox = this.findViewById(R.id.indicator_shuffle_box);
        if(indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        indicatorBox = this.findViewById(R.id.indicator_repeat_box);
        if(indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        // The theme is read once and then kept in themeId.
        if(this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = this.getListView();
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.audio74341_background_image);
        }

        View frosting = this.findViewById(R.id.background_frosting);
        if(frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }

        boolean restoringTrackInfo = false;
        if(savedInstance != null) {
            this.showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstance.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstance.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running when the old instance was saved.
            restoringTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstance.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            this.scrollPosition = savedInstance.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstance.getString("StatusText");
            // A restored title is shown at once, before the service reports its own text.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstance.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }

        // No automatic start is requested when the screen opens.
        this.autoPlayPending = false;
        boolean useMaxAge;
        if(!Audio74341_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio74341_track_types, R.array.Audio74341_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // The saved playlist may be up to one day old. The age limit drops
                // to 0 while track info is shown or being fetched.
                useMaxAge = !this.showingTrackInfo && !restoringTrackInfo;
                this.requestPlaylistLoad(useMaxAge ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                this.playlist = (new PlaylistBuilder(this)).setName("Audio74341/playlist_478678_503402_74341").setTracks(this, R.array.Audio74341_track_files, R.array.Audio74341_track_titles, R.array.Audio74341_track_descriptions, R.array.Audio74341_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClassName(this.getClass().getName()).build();
                this.refreshList(listView);
            }
        } else {
            // On a recreation during a load, the restored expandability and refresh flags are
            // kept.
            if(savedInstance == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio74341_track_types, R.array.Audio74341_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A running expansion gets its spinner back, shown once the menu exists.
            if(Audio74341_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        AppUtil.initialize(this);
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Each entry's item id is the list row, not the playlist index, so onContextItemSelected adds
     * listOffset itself. Rows with an invalid index get no entries, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int trackIndex = info.position + this.listOffset;
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dialog ids: 0 the about dialog, 2 the track info view that onPrepareDialog fills, 3 an
     * indeterminate progress while info loads; 1 and unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 1:
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text and scroll views.
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new ResetFlagOnClickB(this)).setOnCancelListener(new ResetFlagOnCancelB(this)).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskOnCancelB(this));
                dialog = progressDialog;
        }

        return dialog;
    }

    /**
     * The share provider gets an intent built now, so its text reflects the track playing when the
     * menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optMenu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optMenu);
        if(this.shareActionEnabled) {
            MenuItem shareItem = optMenu.findItem(R.id.share);
            if(shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if(provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(this.buildShareIntent());
                }
            }
        } else {
            optMenu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, optMenu);
        // The refresh item stays only for expandable playlists, and a spinner requested earlier is
        // shown as soon as the item is found.
        if(this.needRefreshAction) {
            this.refreshMenuItem = optMenu.findItem(R.id.refresh);
            if(this.refreshPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            optMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(optMenu);
    }

    /**
     * Cancels any running info fetch, drops the service reference and detaches the background
     * drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        if(this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int trackIndex = position + this.listOffset;
        // Negative playlist indices are ignored.
        if(trackIndex >= 0) {
            this.playTrack(trackIndex);
        }

        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Items that set handled report true directly. The shuffle items leave it false, so after
     * switching modes they are still offered to ActionBarHelper and the superclass, and the result
     * is true only if one of those accepts them; the repeat items count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        boolean handled = false;
        switch(menuItem.getItemId()) {
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshList can restore it after the
                // expansion.
                this.savePreferences();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                this.startActivity(this.buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if(this.playlist != null) {
                    // Scrolls to the current track only with a service present; otherwise a toast
                    // says there is none.
                    if(this.audioService != null && this.playlist.getCurrentIndex() != -1) {
                        getListView().setSelection(this.playlist.getCurrentIndex() - this.listOffset);
                        return true;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
        }

        if(!handled && !ActionBarHelper.handleMenuItem(this, menuItem) && !super.onOptionsItemSelected(menuItem)) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // Stores the list position that refreshList restores.
        this.savePreferences();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills its sections from the trackInfo fields; dialog 3 starts a new fetch each time
     * it is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView;
        View lineView;
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section shows heading, rule and text only for non-empty text and
                // hides all three otherwise; album, year, stream details and description follow
                // the same pattern.
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll to scrollPosition is posted, so it runs on a later turn
                            // of the UI thread after the text is set.
                            scrollView.post(new ScrollToPositionTaskB(this, scrollView));
                        }
                    }
                } else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            AudioItem current = this.pendingItem;
            if(current != null) {
                final AudioItem item = current;
                boolean isLiveStream = item.getTrackType().isLiveStream();
                if(isLiveStream) {
                    // A live stream is fetched only when its URI differs from lastFailedUrl. Otherwise
                    // the empty result is posted directly, and the dialog shows the title and
                    // description alone.
                    if(this.differsFromFailedUrl(item.getUri())) {
                        this.pendingItem = item;
                        TrackCallbackB streamCallback = new TrackCallbackB(this, item);
                        MetadataTask streamInfoTask = new MetadataTask(streamCallback);
                        this.loadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.getUri()});
                    } else {
                        this.postTrackInfo(item, PlaybackResult.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallbackB trackInfoCallback = new TrackInfoCallbackB(this, item);
                    // Assets are read through an AssetFileDescriptor; folder "audio" and URI
                    // "a.mp3" give "audio/a.mp3", while an empty or null folder uses the URI as
                    // is.
                    if(item.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(trackInfoCallback);
                        this.loadTask = metadataLoader;

                        try {
                            String path = item.getUri();
                            // The playlist is null while it reloads after a configuration change.
                            String folder = (this.playlist != null) ? this.playlist.getFolder() : null;
                            if(folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            ((MetadataLoader)this.loadTask).execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A failed open clears the fetch state and still posts
                            // ShowTrackInfoTaskB for the item.
                            e.printStackTrace();
                            this.loadTask = null;
                            this.pendingItem = null;
                            if(this.uiHandler != null) {
                                this.uiHandler.post(new ShowTrackInfoTaskB(this, item));
                            }
                        }
                    } else {
                        // Other items are read from their URI by LocalMetadataTask.
                        LocalMetadataTask localTask = new LocalMetadataTask(trackInfoCallback);
                        this.loadTask = localTask;
                        ((LocalMetadataTask)this.loadTask).execute(new String[]{item.getUri()});
                    }
                }
            } else if(this.uiHandler != null) {
                // Without a pending item, TrackInfoErrorTaskB is posted instead of a fetch.
                this.uiHandler.post(new TrackInfoErrorTaskB(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes each time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                boolean sequential = this.getPlaylistMode() == PlaylistMode.SEQUENTIAL;
                menuItem = subMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if(repeatMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch(repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                }

                menuItem = repeatMenu.findItem(checkedId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists the manager's last status decides the refresh: EXPANDED re-expands
     * from resources, SAVED reloads a saved file up to a day old, and other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio74341_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, when it is applied to the list.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.listState != null) {
            // The restored scroll state is applied once and then dropped.
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        // The pending item is stored only while a fetch is running.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate starts at 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.scrollPosition = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.scrollPosition);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * bindRequested stops a second bind while one is pending.
     * Each receiver is registered only if not already registered, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ActionBarHelper.updateTheme(this.getSupportActionBar(), this.themeId);
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.isServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START intent is used only to bind; BIND_AUTO_CREATE creates the service when it
            // is not running.
            Intent playIntent = new Intent("com.ixvoro.arro04.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.stateReceiver = new Audio74341$AudioServiceReceiver(this);
            if(this.stateReceiver != null) {
                this.registerReceiver(this.stateReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvoro.arro04.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio74341$SetRingtoneReceiver(this);
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvoro.arro04.Audio74341.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio74341$PlaylistManagerReceiver(this);
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar, buttons and times after the receivers are in place.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is busy saving or expanding it.
        if(this.playlistExpandable && !Audio74341_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A pending bind counts too, so a connection requested in playTrack or onStart is
        // released.
        if(this.isServiceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.isServiceBound = false;
            this.bindRequested = false;
        }

        if(this.stateReceiver != null) {
            this.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing the cached views makes the next updateSeekBar and setTrackTitle look them up
        // again.
        this.titleView = null;
        this.seekBar = null;
        // Also clears any pending spinner request.
        this.hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Milliseconds as the time labels show them, for the seek bar helpers.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * The flag the player connection hands to AudioService.setAutoResume after it has set the
     * playlist.
     */
    static boolean isAutoResume() {
        return autoResume;
    }

    /**
     * A newly filled track info dialog starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        this.scrollPosition = 0;
    }

    void clearLoadTask() {
        this.loadTask = null;
    }

    /**
     * Drops the item whose track info was being fetched, once the fetch has ended or was cancelled.
     */
    void clearPendingItem() {
        this.pendingItem = null;
    }

    /**
     * A paused player makes the current time blink.
     */
    void startTimeBlink() {
        if(this.blinkTimer != null) {
            this.blinkTimer.startBlinking();
        }
    }

    /**
     * The pending auto-start once the service holds the playlist: plays track 0.
     */
    void playFirstTrack() {
        this.playTrack(0);
    }

    /**
     * Clears the one-shot auto-start flag.
     */
    void clearAutoPlayPending() {
        this.autoPlayPending = false;
    }

    /**
     * Forgets the playlist loader when the cache service goes away.
     */
    void clearPendingLoad() {
        this.pendingLoad = null;
    }
}
