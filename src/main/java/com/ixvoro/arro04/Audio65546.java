/*
 * A list screen for one audio playlist. It shows the tracks, drives playback through a bound
 * AudioService, offers per-track actions from a context menu, and keeps the shuffle and repeat
 * modes and the scroll position in preferences. The playlist is built straight from resource
 * arrays, or, when expandable, is loaded, expanded and saved through Audio65546_PlaylistManager,
 * whose broadcasts PlaylistManagerReceiver turns into the shown list. onStart binds the service
 * and registers three receivers, and onStop undoes both and saves. Track info is fetched by
 * background tasks that onPrepareDialog starts, and is then shown in a second dialog.
 */
package com.ixvoro.arro04;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Audio65546 extends SherlockListActivity implements View.OnClickListener {
	
    /**
     * File name given to the manager for LOAD, EXPAND and SAVE alike, so all three read and write
     * the same stored playlist.
     */
    private static final String PLAYLIST_CACHE_NAME = "Audio65546_playlist.json";

    /**
     * Passed to setName for every playlist built here, both the fixed list and the empty list
     * handed over for expansion.
     */
    private static final String AUDIO_PLAYLIST_CACHE_NAME = "Audio65546/playlist_478678_503402_65546";
	
    /**
     * Dialog id for the spinner shown while track info is fetched. Because onPrepareDialog starts
     * the lookup, every showDialog with this id begins a new fetch.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
    /**
     * Static, so all instances share it; only isAutoResume reads it here.
     */
    private static boolean autoResume = true;

	/**
	 * -1 means not yet resolved. onCreate fills it once, and the same id then goes to applyTheme,
	 * updateTheme and ActionBarHelper.getTitle.
	 */
	int actionBarTheme = -1;
	
    /**
     * Created with TRACK_INFO_DIALOG and reused by every later show of that dialog, since the
     * dialog itself is reused.
     */
    private View trackInfoView;
	
    /**
     * Dialog id of the track info dialog, whose fields onPrepareDialog fills from the trackInfo
     * strings.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    
    /**
     * Static and shared by all instances; onCreate asks it whether the bar shows the home-as-up
     * arrow.
     */
    private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
	
    /**
     * Created by the first showToast call and reused, so a new message replaces the one showing.
     */
    private Toast toast = null;
	
    /**
     * The list shown on screen. For an expandable playlist it stays null until the manager reports
     * a loaded or expanded list. PlaylistManagerReceiver then replaces it.
     */
    Playlist playlist;
	
    PlaylistLoader playlistLoader;
	
    /**
     * Dropped in onStop and found again by updateSeekBar. AudioServiceReceiver also looks it up
     * when a Stopped state arrives first.
     */
    SeekBar seekBar;
	
    /**
     * Gates the ringtone entry both when the context menu is built and when it is chosen; the menu
     * also needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;

	/**
	 * Set when Playlist.isExpandable reports that the track arrays need expanding. Only then does
	 * the screen go through the manager for loading, expanding and saving, including the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	
    /**
     * When true, the next refreshList may start track 0 and then clears it; onCreate resets it to
     * false.
     */
    boolean autoPlayPending;
	
    /**
     * False removes the share action from the options menu.
     */
    private boolean shareOptionVisible = true;

	private boolean configChanging;
	
    /**
     * Scroll state carried from onRestoreInstanceState or onSaveInstanceState to the next
     * onResume, which applies it once.
     */
    private Parcelable listState;
	
    /**
     * The refresh item of the current options menu, or null before the menu exists or when the
     * menu has no refresh item. The spinner methods work through it.
     */
    private MenuItem refreshItem;
	
    /**
     * Remembers a spinner request made before the refresh item existed. It is saved in the
     * instance state, so the request survives a restart.
     */
    private boolean startProgressPending;
	
    /**
     * Keeps the refresh item in the options menu. It is true only for an expandable playlist, and
     * is restored from the bundle after a restart.
     */
    private boolean needRefreshAction;
	
    /**
     * Last title passed to setTrackTitle. It is saved across restarts and compared with the
     * no-track text by AudioServiceReceiver.
     */
    String statusText;
	
    /**
     * Null whenever no service is at hand, and cleared in onDestroy; every use here checks it
     * first.
     */
    AudioService audioService;
	
    /**
     * When non-null, cache actions call it directly. Otherwise the download and delete actions
     * fall back to intents for AudioCacheService, and cancel does nothing.
     */
    AudioCacheService audioCacheService;
	
    boolean cacheBound;
	
    /**
     * Offset between list rows and playlist indexes. A row position plus this gives the index, and
     * an index minus this gives the row; with an offset of 2, row 3 is track 5.
     */
    private int listOffset;
	
    /**
     * Gates the alarm sound entry when the context menu is built and when it is chosen.
     */
    private boolean alarmEnabled = true;

	/**
	 * Package-private so AudioServiceReceiver can show it again after blinking; setCurrentTime
	 * finds it on first use.
	 */
	TextView timeCurrentView;
	
    private TextView timeTotalView;
	
    private TextView trackTitleView;
	
    /**
     * Cleared in onDestroy together with its image and background drawables.
     */
    private ImageView backgroundImage;
	
    /**
     * Found in onCreate or later in updatePlayPauseButtons, which shows either this button or the
     * pause button, never both.
     */
    private ImageButton playButton;
	
    private ImageButton pauseButton;
	
    /**
     * Each receiver field is null while unregistered. onStart registers only when the field is
     * null, and onStop unregisters and clears it, so neither happens twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
	
    /**
     * True once a connection exists. bindRequested covers a bindService call still pending, and
     * onStop unbinds when either is set.
     */
    boolean serviceBound = false;
	
    private SetRingtoneReceiver setRingtoneReceiver;
	
    /**
     * A running load task that onStop cancels and drops.
     */
    private CacheSyncTask2 loadTask;
	
    private boolean bindRequested = false;

    private PlaylistManagerReceiver playlistManagerReceiver;
	
    private boolean shareEnabled = true;
	
    private boolean notificationEnabled = true;
    
    /**
     * Created once per activity, so bindService and unbindService receive the same connection
     * object, which unbindService needs to find the binding.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(this);
    
    /**
     * Blinks the elapsed time while playback is paused. It starts on Paused states and stops when
     * a state shows playback preparing, playing or stopped.
     */
    MediaControls blinkTimer = new MediaControls(new BlinkRunnable2(this));
    
    /**
     * Main-thread handler that carries track info results and errors back as posted runnables.
     */
    private final Handler handler = new Handler();
    
    /**
     * Posted on the seek bar by updateSeekBar while the service plays.
     */
    Runnable positionUpdater = new ProgressUpdateRunnable(this);
    
    /**
     * Display rotation read at the end of onCreate, one of the Surface.ROTATION_ values 0 to 3, or
     * -1 when no display was found.
     */
    private int displayRotation = -1;
    
    public Audio65546() {
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onBackPressed() {	
		// LifecycleHelper runs before the default handling, which finishes the activity.
		LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
    }

    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
             return;
        }
        
        int viewId = view.getId();
        
        if (viewId == R.id.play) {
        	if (audioService != null) {
        		// The service gets this screen's playlist before the play intent, so play always
        		// starts this list, whatever the service held before.
        		audioService.setPlaylist(playlist);
                audioService.updatePlaylist();
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        		// The track index falls back to 0 when there is no playlist.
        		int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", trackIndex);
                // Player type 0 is the only value this screen sends, here and on the bind intent
                // in onStart.
                serviceIntent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
        		startService(serviceIntent);
        	}
        	return;
        }
        
        if (viewId == R.id.pause) {
        	if (audioService != null) {
                // Send pause intent to the service.
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
        	}
        	return;
        }
        
        if (viewId == R.id.stop) {
        	if (audioService != null) {
                // Send stop intent to the service.
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        		startService(serviceIntent);
        	}
        	return;
        }
        
        // While the service plays this playlist, it moves the track. Otherwise only the local
        // selection moves, and the list is redrawn.
        if (viewId == R.id.prev) {
        	if (isPlayingPlaylist()) {
	            // Send previous intent to the service.
	            Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            startService(serviceIntent);
        	} else if (playlist != null) {
        		playlist.previous();
        		BaseAdapter adapter = (BaseAdapter)getListAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
        	}
        	return;
        }
        
        if (viewId == R.id.next) {
        	if (isPlayingPlaylist()) {
	            // Send next intent to the service.
	            Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            startService(serviceIntent);
        	} else if (playlist != null) {
        		playlist.next(AdvanceReason.MANUAL);
        		BaseAdapter adapter = (BaseAdapter)getListAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
        	}
        	return;
        }
        
        if (viewId == R.id.indicator_shuffle_box) {
        	// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
        	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
        		setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
        		setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        	return;
        }
        
        // Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
        if (viewId == R.id.indicator_repeat_box) {
        	RepeatMode mode = getRepeatMode();
        	switch (mode) {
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
        	}
        	return;
        }
    }
    
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // A -1 id skips every case and goes straight to the framework's handling.
        int index = item.getItemId();
        // The item id carries the visible row position set in onCreateContextMenu. listOffset is
        // added back here to turn it into a playlist index, matching the conversion done when the
        // menu was built.
        if (index != -1) {
            index += listOffset;
            
            // Groups 1, 2, 3, 4 and 6 are the ones onCreateContextMenu adds. The ringtone group
            // numbers differ from the type values passed to setAsRingtone.
            switch (item.getGroupId()) {
            // Case 12 requests a download with AUTOPLAY false, and case 11 below makes the same
            // request with AUTOPLAY true. Items that are not cacheable, and live streams, are
            // skipped silently, and the menu still counts as handled.
            case 12:
                if (playlist == null) {
                    return true;
                }

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }

                if (audioItem.isCacheable()) {
                	if (!audioItem.getTrackType().isLiveStream()) {
                		if (audioCacheService != null) {
                			audioCacheService.download(audioItem.getUri(), false, false);
                		} else {
	                		// The intent names AudioCacheService directly, so the request goes
	                		// through even without a bound cache service.
	                		Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", false);
                            startService(intent);
                		}
                	}
                }
                return true;
            case 11:
                if (playlist == null) {
                    return true;
                }

                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }

                if (audioItem.isCacheable()) {
                	if (!audioItem.getTrackType().isLiveStream()) {
                		if (audioCacheService != null) {
                			audioCacheService.download(audioItem.getUri(), false, true);
                		} else {
	                		Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", true);
                            startService(intent);
                		}
                	}
                }
                return true;
            // TYPE_RINGTONE is the one type setAsRingtone refuses on devices without telephony.
            case 1:
                if (ringtoneEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                return true;
            // Resets the track's saved progress to 0. When the row is the service's current track
            // of this playlist, playback also seeks to the start, with auto-resume turned off.
            case 18:
            	if (audioService == null || playlist == null) {
                    return true;
            	}
             	boolean changed = false;
            	if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	            	audioService.updatePlaylist();
	            	audioService.setAutoResume(false);
	                audioService.seekTo(0);
	                if (audioCacheService != null) {
	                	audioCacheService.setProgress(playlist.getUri(index), 0);
	                }
	                changed = true;
            	} else {
                    if (audioCacheService != null) {
	        			audioCacheService.setProgress(playlist.getUri(index), 0);
	        			changed = true;
	        		}
            	}
            	
            	// The list is redrawn only when some progress was reset; with no cache service,
            	// and another track chosen, nothing changes.
            	if (changed) {
                	BaseAdapter adapter = (BaseAdapter)getListAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
                }
                return true;
            // Deletes the cached copy of the track, directly or through a DELETE intent when no
            // cache service is bound.
            case 19:
            	if (playlist == null) {
            		return true;
            	}
            	audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }
        		
                if (audioCacheService != null) {
                	audioCacheService.deleteItem(audioItem.getUri());
        		} else {
            		Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                    startService(intent);
        		}
        		return true;
            // Cancelling needs the bound cache service; there is no intent fallback, so without it
            // nothing happens.
            case 13:
            	if (playlist == null || audioCacheService == null) {
            		return true;
            	}
            	audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }
        		
                audioCacheService.cancelDownload(audioItem.getUri());
        		return true;
            // Groups 14 and 15 both start the track at this index through playTrack.
            case 14:
            	playTrack(index);
                return true;
            case 15:
            	playTrack(index);
                return true;
            // Pause here, and stop in group 17, act only when the row is the service's current
            // track of this playlist; any other row is ignored.
            case 16:
            	if (audioService == null || playlist == null) {
                    return true;
            	}
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                	// Send pause intent to the service.
	            	audioService.updatePlaylist();
	            	audioService.setAutoResume(false);
	                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
                }
                return true;
            case 17:
            	if (audioService == null || playlist == null) {
                    return true;
            	}
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                	// Send stop intent to the service.
	            	audioService.updatePlaylist();
	            	audioService.setAutoResume(false);
	                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(serviceIntent);
                }
                return true;
            case 6:
            	if (playlist == null) {
            		return true;
            	}
                audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    return true;
                }
                audioItem.getTrackType().isLiveStream();
                // pendingItem must be set before showDialog, because onPrepareDialog for this
                // dialog reads it to start the lookup.
                pendingItem = audioItem;
                showDialog(GETTING_TRACK_INFO_DIALOG);
                return true;
            // Shares the label built from the row's track. An empty label falls back to the
            // listening_to text with the screen title, as buildShareIntent does.
            case 4:
                if (shareEnabled) {
                	Intent intent = null;
                	if (playlist != null) {
                		AudioItem shareItem = playlist.getItem(index);
                	    if (shareItem != null) {
                    		String text = buildTrackLabel(shareItem);
                    		if (text.length() == 0) {
                				text = getString(R.string.listening_to,
        								ActionBarHelper.getTitle(this, actionBarTheme));
                    		}
                	        intent = new Intent(Intent.ACTION_SEND);
                	        intent.setType("text/plain");
                			intent.putExtra(Intent.EXTRA_TEXT, text);
                		} else {
                    		Toast.makeText(this, R.string.error_could_not_get_selected_item,
            						Toast.LENGTH_LONG).show();
                		}
                	} else {
                		Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
                	}
                	if (intent != null) {
                        startActivity(intent);
                	}
                }
                return true;
            // Group 3 maps to RingtoneManager.TYPE_ALARM, whose value is 4, not 3.
            case 3:
                if (alarmEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                return true;
            case 2:
                if (notificationEnabled)
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                return true;
            }
        }
        // Groups not listed above, and a -1 id, fall through to the framework.
        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the list, the music_controls stub and the control views found
        // below; missing ones are skipped.
        setContentView(R.layout.audio_list);
        
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
        	musicControlsView.setLayoutResource(R.layout.music_controls);
        	// NO_ID keeps the inflated view's own id, so the buttons inside keep theirs for
        	// findViewById.
        	musicControlsView.setInflatedId(View.NO_ID);
        	View view = musicControlsView.inflate();
        	if (view == null) {
        		musicControlsView.setVisibility(View.GONE);
        	} else {
        		TextView titleView = (TextView)view.findViewById(R.id.track_title);
        		if (titleView != null) {
            		try {
                		// If parsing throws, the layout's own text color stays.
                		titleView.setTextColor(ColorParser.parseColor("#bebebe"));
            		} catch ( IllegalArgumentException ignore ) {
            			
            		}
        		}
        	}
        }
        
        // Already-cached buttons are reused; each is looked up only while still null.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        
        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null) {
        	shuffleIndicator.setOnClickListener(this);
        }
        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null) {
        	repeatIndicator.setOnClickListener(this);
        }

		if (actionBarTheme == -1) {
			actionBarTheme = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			// The logo stays off; whether the up arrow shows depends on
			// themeHelper.shouldUseHomeAsUp with "classic".
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, actionBarTheme);
		}
        
        ListView listView = getListView();
        // A long press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio65546_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB: alpha 0x7F, about 50%, over gray 0x333333.
            frosting.setBackgroundColor(0x7F333333);
        }
        
        // True when a lookup was pending at save time. Together with showingTrackInfo, it lifts
        // the age limit for the load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the last URL whose lookup failed, so differsFromFailedUrl keeps skipping it
            // after a restart.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
        	// A restored pendingItem means the spinner dialog, shown again by the framework,
        	// restarts its lookup in onPrepareDialog.
        	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		gettingTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	// A missing entry restores to the top of the info text.
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		// Puts the saved title back on screen at once, without waiting for the service
        		// connection.
        		setTrackTitle(statusText);
        	}
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;
        
        // When Audio65546_PlaylistManager.isLoadingOrExpanding(this) is false, the playlist is built here. An
        // expandable one is loaded through the manager. A fixed one is built directly from the
        // resource arrays and shown at once.
        if (!Audio65546_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio65546_track_types,
        			R.array.Audio65546_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
            	// The product is int arithmetic, widened to long only on assignment: 1 * 24 * 3600
            	// * 1000 = 86,400,000 ms, one day. Spans over about 24 days pass Integer.MAX_VALUE
            	// and wrap, so a longer age needs a long literal. A max age of 0 is passed while
            	// track info is showing or being fetched.
            	long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 1 * 24 * 3600 * 1000;
        		loadPlaylist(maxAge);
            } else {
                // Playlist is not expandable. Load the static playlist.
                playlist = new PlaylistBuilder(this)
                    .setName(AUDIO_PLAYLIST_CACHE_NAME)
                    .setTracks(this, R.array.Audio65546_track_files,
                            R.array.Audio65546_track_titles,
                            R.array.Audio65546_track_descriptions,
                            R.array.Audio65546_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName())
                    .build();
        		// The fixed list is built synchronously, with the stored shuffle and repeat modes
        		// and this class as owner, and shown at once. An expandable list appears only when
        		// the manager's broadcast arrives.
        		refreshList(listView);
        	}
        } else {
        	// A fresh start recomputes these flags. After a restore, they come from the bundle
        	// read above.
        	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio65546_track_types,
						R.array.Audio65546_track_files);
				needRefreshAction = playlistExpandable;
			}
            if (Audio65546_PlaylistManager.isExpanding(this)) {
            	// An expansion already under way gets the spinner, deferred until the menu exists.
            	showRefreshProgress();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        AppUtil.initialize(this);
        // getRotation returns one of the Surface.ROTATION_ constants, 0 to 3.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
    }
    
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The cast holds because the context menu is registered only on the list view.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The same offset is added back in onContextItemSelected, which receives only the visible
        // position as the item id.
        int index = adapterMenuInfo.position + listOffset;
        
        // Invalid indexes get no items, so the menu stays empty.
        if (playlist == null || !playlist.isValidIndex(index)) {
       		return;
        }
        
        // Get the label for the selected item.
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
			// Track info is offered only when the row has an item, while the sound and share
			// entries are added even without one.
			menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
		} else {
       		menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs both the flag and a phone; the notification and alarm entries
		// need only their flags.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, adapterMenuInfo.position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			   menu.add(2, adapterMenuInfo.position, 0,
		      R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			   menu.add(3, adapterMenuInfo.position, 0,
		      R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, adapterMenuInfo.position, 0,
			  R.string.audio_context_menu_share);
		}
    }

    /**
     * The item whose track info is being fetched. It is non-null while a lookup is pending, and
     * saved in the bundle so a restart resumes the lookup.
     */
    AudioItem pendingItem;
    /**
     * Track info shown by TRACK_INFO_DIALOG; a null or empty value hides its section. All six
     * strings are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should show its contents; it is saved across restarts.
     */
    boolean showingTrackInfo;
    /**
     * Last stream URL whose metadata lookup failed; a lookup for the same URL is skipped and shows
     * the item's own info.
     */
    volatile String lastFailedUrl;
    /**
     * The running lookup, cancelled in onDestroy and cleared when loadTrackInfo receives a result.
     */
    InfoTask currentTask;
    /**
     * Scroll offset of the info text, reapplied after layout through ScrollToPositionTask2.
     */
    int trackInfoScrollY;
    
    /**
     * Ids 0, 2 and 3 are handled here. Activity reuses a created dialog, and onPrepareDialog
     * refills its contents on each show.
     */
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
        switch (id) {
        case GETTING_TRACK_INFO_DIALOG:
        	{
	        	// Indeterminate, because the lookup reports no progress; cancelling it runs
	        	// CancelTrackTaskListener2.
	        	ProgressDialog spinnerDialog = new ProgressDialog(this);
	        	dialog = spinnerDialog;
	            spinnerDialog.setMessage(getString(R.string.getting_track_info));
	            spinnerDialog.setIndeterminate(true);
	            spinnerDialog.setOnCancelListener(new CancelTrackTaskListener2(this));
            }
            break;
        case TRACK_INFO_DIALOG:
            // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new PlayFlagClickListener2(this))
                    .setOnCancelListener(new PlayFlagCancelListener2(this))
                    .create();
            break;
        case 0:
        	// Dialog 0 is the About dialog that ActionBarHelper.handleMenuItem opens.
        	dialog = AboutDialogFactory.createAboutDialog(this);
        	break;			
        default:
            // Other ids go to the framework's default, which returns null for ids it does not
            // know.
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // The screen's own items are inflated first; the default menu with About and refresh is
        // added after the share decision.
        inflater.inflate(R.menu.audio_list_options_menu, menu);     	
    	
    	if (shareOptionVisible) {
    		MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
    			ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
    			if (shareProvider != null) {
        			// ShareActionProvider keeps its share history in this file, to rank share
        			// targets by past use.
        			shareProvider.setShareHistoryFileName("share_history.xml");
        			// The intent is built once per menu creation, so it reflects the track playing
        			// at that moment.
        			shareProvider.setShareIntent(buildShareIntent());
    			}
    		}
    	} else {
    		menu.removeItem(R.id.share);
    	}

    	inflater.inflate(R.menu.default_options_menu, menu);
    	// The refresh item is kept only when a refresh can happen. A pending spinner is applied as
    	// soon as the item exists.
    	if (needRefreshAction) {
    		refreshItem = menu.findItem(R.id.refresh);
    		if (startProgressPending) {
    			showRefreshProgress();
    		}
    	} else {
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels any running metadata task and drops the background image's drawables, so the
     * finished activity no longer references them.
     */
    protected void onDestroy() {
    	LifecycleHelper.onDestroy(this);

	   super.onDestroy();
       if (currentTask != null) {
          // A lookup still running is cancelled and dropped, along with its pending item below.
          currentTask.cancel(true);
          currentTask = null;
       }
       pendingItem = null;
       audioService = null;
       if (backgroundImage != null) {
          backgroundImage.setImageDrawable(null);
          // Both the image and the view background are cleared, so neither drawable stays attached
          // to the view.
          backgroundImage.setBackgroundDrawable(null);
          backgroundImage = null;
       }
    }
    
    /**
     * Negative indexes never start playback.
     */
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The row position plus listOffset gives the playlist index that playTrack expects.
        int index = position + listOffset;
        if (index >= 0) {
        	playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }
    
    /**
     * The shuffle items leave handled false, so they are still passed to ActionBarHelper.handleMenuItem and the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.stop: {
            	if (audioService != null) {
            		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(serviceIntent);
            	}
                handled = true;
                break;
            }
            case R.id.refresh: {
				// The scroll position is stored first, so refreshList can restore it when the
				// expanded list arrives.
				savePosition();
        		expandPlaylist();
                handled = true;
            	break;
            }
            case R.id.share: {
            	// Builds a fresh intent here, rather than reusing the one the share provider got
            	// when the menu was created.
            	startActivity(buildShareIntent());
            	handled = true;
            	break;
            }
            case R.id.shuffle_mode_on: {
            	setPlaylistMode(PlaylistMode.SHUFFLE, null);
            	break;
            }
            case R.id.shuffle_mode_off: {
            	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            	break;
            }
            case R.id.repeat_mode_off: {
            	// Without a playlist, the repeat items stay unhandled and fall through to the
            	// default handling.
            	if (playlist != null) {
	            	setRepeatMode(RepeatMode.OFF, null);
	            	handled = true;
            	}
            	break;
            }
            case R.id.repeat_mode_single: {
            	if (playlist != null) {
	            	setRepeatMode(RepeatMode.ONE_TRACK, null);
	            	handled = true;
	            }
            	break;
            }
            case R.id.repeat_mode_all: {
            	if (playlist != null) {
	            	setRepeatMode(RepeatMode.ALL_TRACKS, null);
	            	handled = true;
	            }
            	break;
            }
            case R.id.goto_current_track: {
            	if (playlist != null) {
            		if (audioService != null && playlist.getCurrentIndex() != -1) {
            			// Scrolls the current track into view by turning its playlist index back
            			// into a row, subtracting listOffset.
            			getListView().setSelection(playlist.getCurrentIndex() - listOffset);
            			return true;
            		}
            	}
	    		// Reached without a playlist, without a service, or with no current track.
	    		Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
            	break;
            }
            default: {
            	break;
            }
        }

        // Check for a standard options item.
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    /**
     * The list position is saved on every pause, so refreshList can restore it later.
     */
    protected void onPause() {
		LifecycleHelper.onPause(this);

	   super.onPause();
       savePosition();
	   configChanging = false;
    }

    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
        if (id == TRACK_INFO_DIALOG) {
        	// Nothing is refilled unless showingTrackInfo is set and the view exists, so the
        	// dialog then keeps its previous contents.
        	if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                		titleText.setText(trackInfoTitle);
                	} else {
                		titleText.setText(getString(R.string.track_has_no_title));
                	}
                }
                View infoView = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, and its heading and line, is hidden when the value is
                // null or empty. It is shown again when the dialog is reused with a value.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                   }
                }
                infoView = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                infoView = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                infoView = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                       ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                       if (scrollView != null) {
                           // Posted so the scroll is applied after the dialog has laid out its
                           // text. Scrolling earlier would have no height to scroll within.
                           scrollView.post(new ScrollToPositionTask2(this, scrollView));
                       }
                   }
                }
        	}
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
        	// This runs every time the dialog is shown, including after a restore, when
        	// pendingItem comes back from the "GettingTrackInfo" bundle entry. currentTask is kept
        	// so onDestroy and the cancel listener can stop it.
        	AudioItem item = pendingItem;
        	if (item != null) {
        		// Live streams get a MetadataTask on their URL. Other tracks get a MetadataLoader
        		// for assets, or a LocalMetadataTask for anything else.
        		if (item.getTrackType().isLiveStream()) {
        			String url = item.getUri();
        			// A URL that failed before is not queried again.
        			if (differsFromFailedUrl(url)) {
        				pendingItem = item;
        				PlaybackCallback callback = new PlaybackCallback(this, item);
        				MetadataTask task = new MetadataTask(callback);
        				currentTask = task;
        				task.execute(new String[] { url });
        			} else {
        				// Shows the item's own title and description with empty stream data,
        				// rather than retrying the lookup.
        				loadTrackInfo(item, PlaybackResult.empty());
        			}
        		} else {
        		    pendingItem = item;
        		    MetadataCallback metadataCallback = new MetadataCallback(this, item);
        		    if (item.isAsset()) {
						// The loader is stored as currentTask before openFd, so onDestroy can
						// cancel it as soon as it starts.
						MetadataLoader loader = new MetadataLoader(metadataCallback);
						currentTask = loader;
        		        try {
							String path = item.getUri();
							// The playlist is null while it reloads after a configuration change.
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// The playlist folder prefixes the asset path when it is non-empty.
							// For example, folder "tracks" and path "one.mp3" give
							// "tracks/one.mp3".
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
        		            // Opened on the main thread and passed as an AssetFileDescriptor.
        		            // openFd throws for a missing asset, and also for one stored
        		            // compressed.
        		            loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
        		        } catch (IOException e) {
        		            e.printStackTrace();
        		            currentTask = null;
        		    		pendingItem = null;
        		    		// Task and item are cleared first, and the failure goes to
        		    		// ApplyLoadedTrackInfoTask with no lookup result.
        		    		if (handler != null) {
        		        		handler.post(new ApplyLoadedTrackInfoTask(this, item));
        		    		}
        		        }
        		    } else {
        		        // Tracks that are not assets are read from their URI.
        		        LocalMetadataTask task = new LocalMetadataTask(metadataCallback);
        		        currentTask = task;
        		        task.execute(new String[] { item.getUri() });
        		    }
        		}
        	} else {
        		if (handler != null) {
        			// With no pending item there is nothing to fetch, so an error notice is posted
        			// instead.
        			handler.post(new TrackInfoErrorNotifyTask(this));
        		}
        	}
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null) {
    		SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
    		if (shuffleSubMenu != null) {
    			MenuItem mode = shuffleSubMenu.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL ?
    					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (mode != null) {
    				mode.setChecked(true);
    			}
    		}
    	}
    	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null) {
    		SubMenu repeatSubMenu = repeatItem.getSubMenu();
    		if (repeatSubMenu != null) {
    			RepeatMode repeat = getRepeatMode();
    			// Despite its name, nextMode holds the menu id of the current mode; OFF is also
    			// the starting value.
    			int nextMode = R.id.repeat_mode_off;
    			switch (repeat) {
                	case OFF: {
                		nextMode = R.id.repeat_mode_off;
                		break;
                	}
                	case ONE_TRACK: {
                		nextMode = R.id.repeat_mode_single;
                		break;
                	}
                	case ALL_TRACKS: {
                		nextMode = R.id.repeat_mode_all;
                		break;
                	}
    			}
    			MenuItem mode = repeatSubMenu.findItem(nextMode);
    			if (mode != null) {
    				mode.setChecked(true);
    			}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    protected void onRestart() {
    	super.onRestart();

        // On restart, an expandable playlist is re-expanded or reloaded, depending on the status
        // the manager reports.
        if (playlistExpandable) {
			// LifecycleHelper.onRestart runs only for expandable playlists.
			LifecycleHelper.onRestart();

            PlaylistStatus status = Audio65546_PlaylistManager.readStatus(this);
            // After EXPANDED, the list is built again. After SAVED, the stored file is loaded with
            // the one-day limit, and any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
				// Same one-day age as in onCreate, 86,400,000 ms, computed in int. Keep both
				// values in step, and use a long literal for anything past about 24 days.
				loadPlaylist(1 * 24 * 3600 * 1000);
            }
        }
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Only the list state is read here; everything else is restored in onCreate.
    	listState = savedInstanceState.getParcelable("listState");
    }
    
    protected void onResume() {
    	super.onResume();

    	// The saved list state is applied once in onResume and then dropped, so later resumes keep
    	// the current scroll.
    	if (listState != null) {
    	    getListView().onRestoreInstanceState(listState);
    	    listState = null;
    	}
    	
    	LifecycleHelper.onResume(this);
    }
    
    public Object onRetainNonConfigurationInstance() {
    	// The framework calls this only when the activity is being recreated for a configuration
    	// change.
    	configChanging = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * The keys written here must match those read back in onCreate and onRestoreInstanceState.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in the field as well as the bundle, so onResume can reapply it when the activity is
        // not recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            // Stored only while a lookup is pending; onCreate treats its presence as a lookup to
            // restart.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the last
        // stored trackInfoScrollY is kept.
        if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * streamMode is reread from preferences on every start.
     */
    protected void onStart() {
    	super.onStart();

    	LifecycleHelper.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), actionBarTheme);
    	
		// Reread on each start, so preference changes made while the screen was hidden take
		// effect.
		streamMode = PodcastPreferences.getPlayerType(this);
    	
        // If we aren't bound to the service, then
        // bind to it.
        if (!serviceBound && !bindRequested) {
		    // Set before bindService, so a second onStart before the connection arrives does not
		    // bind again.
		    bindRequested = true;
            // The START action and player type 0 ride on the bind intent. Binding alone does not
            // call the service's onStartCommand.
            Intent intent = new Intent("com.ixvoro.arro04.audio.action.START", null,
        		    	this, AudioService.class);
        	intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and keeps it alive while this
            // binding lasts.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register a receiver to receive broadcast notifications
        // from the AudioService.
        if (audioServiceReceiver == null) {
            // Only the five broadcasts AudioServiceReceiver handles are registered, all in the
            // default category the service adds.
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Register a receiver to receive the result of a
        // set ringtone service task.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvoro.arro04.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Register a receiver to receive the result of a
        // load of the playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Refreshes the controls with whatever service is at hand; with none, the bar is disabled.
        updateSeekBar();
    }
    
    protected void onStop() {
		super.onStop();

        // Save the playlist.
        if (playlistExpandable) {
	        // The playlist is saved only for expandable playlists, and only when
	        // Audio65546_PlaylistManager.isSavingOrExpanding(this) is false.
	        if (!Audio65546_PlaylistManager.isSavingOrExpanding(this)) {
				// Written on every stop, so onRestart can reload the stored list once the status
				// reads SAVED.
				savePlaylist();
	        }
        }
        
        // Cancel a load.
    	if (loadTask != null) {
    		loadTask.cancel(true);
    		loadTask = null;
    	}
    	
        // Unbind from the service.
        if (serviceBound || bindRequested) {
            // Unbinding also cancels a bind still pending. Both flags reset, so the next onStart
            // binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
        	bindRequested = false;
        }
        
        // Unregister the audio service receiver.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        // Unregister the set ringtone receiver.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        // Unregister the playlist receiver.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Nulling these forces fresh lookups on the next start. updateSeekBar also re-reads the
        // title from the service whenever trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        
        // Clears the spinner and any deferred spinner request, since the menu item may be gone by
        // the next start.
        hideRefreshProgress();
        
        LifecycleHelper.onStop(this);
    }
    
    protected void onUserLeaveHint() {
    }

    /**
     * Clears the task and pending item before posting, so a save that happens before the posted
     * runnable runs no longer records the finished lookup as in progress.
     */
    void loadTrackInfo(AudioItem item, PlaybackResult result) {
    	currentTask = null;
    	pendingItem = null;
    	if (handler != null) {
    		handler.post(new PlayItemTask(this, item, result));
    	}
    }
    
    // Fills the track info fields from the stream's metadata.
    void setStreamTrackInfo(AudioItem item, PlaybackResult result) {
    	// A null or empty result leaves only the item's own title and description.
    	if (result != null && result != PlaybackResult.empty()) {
    		String lineSeparator = System.getProperty("line.separator");
    		if (result.getSongTitle().length() > 0) {
    			// The stream's current song goes below the station title, after a blank line.
    			trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
    		} else {
    			trackInfoTitle = item.getTitle();
    		}
    		// Status 0 reads as offline and any other value as online. The following lines give
    		// current and unique listeners, then peak, maximum and bitrate.
    		trackInfoShoutcast = new StringBuilder()
    				.append(result.getStatus() != 0 ? getString(R.string.metadata_status_online)
    						: getString(R.string.metadata_status_offline))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_current_listeners, result.getCurrentListeners(), result.getUniqueListeners()))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_peak_listeners, result.getPeakListeners()))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_max_listeners, result.getMaxListeners()))
    				.append(lineSeparator)
    				.append(getString(R.string.metadata_bitrate, result.getBitrate()))
    				.toString();
    	} else {
    		trackInfoTitle = item.getTitle();
    		trackInfoShoutcast = "";
    	}
    	// Empty strings hide the artist, album and year sections in onPrepareDialog, since these
    	// fields are not filled here.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.getDescription();
    }
    
	/**
	 * A null URL never counts as new. Any non-null URL that differs from lastFailedUrl does.
	 */
	boolean differsFromFailedUrl(String url) {
		return (url != null && !url.equals(lastFailedUrl));
	}

	/**
	 * Returns true only when the cache service is connected, the uri is non-empty and the file at
	 * audioCacheService.getPath(uri) exists.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

    /**
     * Builds text such as title "Song", artist "Ann" and year "1999", with no album, which gives
     * "Song (Ann, 1999)". The parts are joined by ", " in the order artist, album, year. Without a
     * title, item.getUri() is used. A non-empty result is wrapped in the listening_to string; an
     * empty one stays empty so callers fall back to the station name.
     */
    private String buildTrackLabel(AudioItem item) {
    	String text = "";
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
			    boolean hasArtist = artist != null && artist.length() > 0;
			    boolean hasAlbum = album != null && album.length() > 0;
			    boolean hasYear = year != null && year.length() > 0;
			    if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
						    text += ", " + album;
						}
						if (hasYear) {
						    text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
						    text += ", " + year;
						}
					} else {
						if (hasYear) {
						    text += year;
						}
					}
					text += ")";
			    }
			    // The URI is added after the title part only when the item asks for it, separated
			    // by one space.
			    if (item.shouldShareUri()) {
			    	if (text.length() > 0) {
						text += " ";
					}
			    	text += item.getUri();
			    }
				
			} else {
				// With no title, the URI alone becomes the label, and shouldShareUri is not
				// consulted.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }
    
    private void setAsRingtone(int index, int type) {
        // Any storage state other than MEDIA_MOUNTED, such as read-only or removed, ends in the
        // no-external-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        	if (playlist != null) {
				AudioItem item = null;
        		if (playlist.isValidIndex(index)) {
        			item = playlist.getItem(index);
        		}
            	if (item != null) {
					if (item.getTrackType().isLiveStream()) {
                		// A live stream cannot be set as a sound; the toast names the requested
                		// type through ringtoneTypeName.
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)), Toast.LENGTH_LONG)
                    		.show();
                	} else {
    					// Only a ringtone needs a phone. Notification and alarm sounds are still
    					// set on devices where hasTelephony() is false.
    					boolean hasTelephony = hasTelephony() || type != RingtoneManager.TYPE_RINGTONE;
    					
						if (hasTelephony) {
							// SetRingtoneService does the work, and its result comes back as a
							// broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
	                    	intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM", item);
	                    	intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    	intent.putExtra("com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE", type);
	                    	startService(intent);
						} else {
	                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
                	}
            	} else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
            	}
        	} else {
        		Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
        	}
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            		ringtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queuing. Null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
		        toast.setText(text);
		        toast.show();
	        }
    	}
    }
    
    private String ringtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            // Only 1, 2 and 4 are accepted, the RingtoneManager type values. Any other type throws
            // before a toast is shown.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    void playTrack(int position) {
    	if (playlist != null) {
    		// The current index is set before the service gets the playlist, so the list and the
    		// play intent name the same track.
    		playlist.setCurrentIndex(position);
    	}
    	// The list adapter must already be set. Position is a playlist index, already offset by
    	// the caller.
    	AudioItem selectedItem = (AudioItem)getListAdapter().getItem(position);
    	// Without a connected service, the index still moves but nothing plays.
    	if (selectedItem != null && audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.updatePlaylist();
    		audioService.setAutoResume(false);
    		Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
            intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", position);
    		startService(intent);
            // Clearing the cached title view makes the next updateSeekBar call setTrackTitle with
            // the service's text for the newly started track.
            trackTitleView = null;
    		// The start intent doubles as the bind intent when no connection exists. Otherwise the
    		// seek bar is refreshed at once.
    		if (!serviceBound) {
        	    bindRequested = true;
        	    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			updateSeekBar();
    		}
    	}
    }
    
    /**
     * The view is looked up lazily and cached, and the call does nothing when the layout lacks it.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

	/**
	 * Same lazy lookup as setTotalTime, for the elapsed-time view.
	 */
	final void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

	/**
	 * The new playlist is handed to Audio65546_PlaylistManager.setCurrentPlaylist before the service starts. The
	 * intent carries only resource ids, the file name and the save flag.
	 */
	final void expandPlaylist() {
        Intent intent = new Intent("com.ixvoro.arro04.Audio65546.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio65546_PlaylistManager.class);
		// Built with name, modes and owner only, and no tracks; the resource arrays travel as ids
		// in the intent.
		Playlist newPlaylist = new PlaylistBuilder(this)
            .setName(AUDIO_PLAYLIST_CACHE_NAME)
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClassName(getClass().getName())
            .build();
		if (newPlaylist != null) {
	        Audio65546_PlaylistManager.setCurrentPlaylist(newPlaylist);
	        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio65546_track_files);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio65546_track_titles);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio65546_track_descriptions);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio65546_track_types);
	        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME",
                    PLAYLIST_CACHE_NAME);
	        // Asks the manager to write the expanded list to PLAYLIST_CACHE_NAME once it is built.
	        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
            // The spinner stays until an EXPANDED broadcast, or an ERROR broadcast with
            // ERROR_EXPANDING, hides it.
            showRefreshProgress();
		} else {
    		Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
            refreshList(getListView());
		}
	}

	/**
	 * Stores the first visible row and its top pixel offset for refreshList to restore. For
	 * example, row 5 scrolled 12 px up is stored as listIndex 5 and listTop -12. getPreferences is
	 * private to this activity.
	 */
	private void savePosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        int listTop = 0;
        View view = getListView().getChildAt(0);
        if (view != null) {
        	listTop = view.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                	editor.putString("playerState", playlist.getPlayerState().name());
                	int currentTrack = playlist.getCurrentIndex();
                	editor.putInt("currentTrack", currentTrack);
                }
                // commit writes synchronously, so the position is stored before onPause returns.
                editor.commit();
            }
        }
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist in on later calls. It then
	 * restores the scroll stored by savePosition, with row 0 and offset 0 when nothing is stored.
	 */
	private void refreshList(ListView listView) {
        if (listView != null) {
        	if (getListAdapter() == null) {
        		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio65546));
        	} else {
	            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	        	if (adapter != null) {
	        		adapter.setPlaylist(playlist);
	        	}
	        }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
        		getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (autoPlayPending && playlist != null && audioService != null) {
            	boolean playingCurrent = playlist.matches(audioService.getPlaylist());
        		// Playback starts only when the service is stopped, or paused on another playlist;
        		// a paused copy of this list stays paused.
        		if (audioService.isStopped() ||
        				(audioService.isPaused() && !playingCurrent)) {
        			// Starts from track 0, whatever current track the playlist holds.
        			playTrack(0);
        		}
            	autoPlayPending = false;
            }
        }
    }
	
	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				// When the service's playlist is not the shown one and does not match the new one
				// either, nothing is handed over, and the service keeps its list.
				if (!currentPlaylist.isSameAs((Object) playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int currentTrack = currentPlaylist.getCurrentIndex();
					// The service's index is trusted only when the item there is the service's
					// current track. Otherwise that track is searched in the new list, first as an
					// item, then by URI.
					if (currentTrack == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					// When both searches return -1, the new playlist keeps its own current index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Reached whenever the service already has a playlist, so the new list always
				// takes over the service's player state.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
    /**
     * AudioServiceReceiver drops every broadcast unless this is true, so the controls follow only
     * this activity's playlist.
     */
    final boolean isPlayingPlaylist() {
    	return (audioService != null && playlist != null &&
    			playlist.matches(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having telephony. This returns false only when the
    	// phone type is PHONE_TYPE_NONE.
    	return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    	
    /**
     * Any mode other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
    	ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (shuffle != null) {
	        switch (mode) {
	        case SEQUENTIAL:
	        	shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
	            break;
	        case SHUFFLE:
	        	shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
	            break;
	        default:
	        	shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
	            break;
	        }
    	}
    }
    
    /**
     * The mode is applied to both the activity's playlist and the service's playlist, then
     * persisted. The toast appears only for a non-empty message, so menu selections pass null and
     * stay silent.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
    	if (playlist != null) {
    		playlist.setPlaylistMode(mode);
    		if (mode == PlaylistMode.SHUFFLE) {
	        	// Choosing SHUFFLE reshuffles the local list each time, even when it was already
	        	// shuffled.
	        	playlist.shuffle();
	        }
    	}
    	Playlist servicePlaylist = null;
    	if (audioService != null) {
    		servicePlaylist = audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
        	servicePlaylist.setPlaylistMode(mode);
        	if (mode == PlaylistMode.SHUFFLE) {
	        	// The service list is shuffled only when there is no local list, or when
	        	// hasSameOrder reports that its order differs from the local one.
	        	if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
	        		servicePlaylist.shuffle();
	        	}
	        }
        }
    	updateShuffleIndicator(mode);
        // This preferences file and its "PLAYLIST_MODE" and "REPEAT_MODE" keys are shared with the
        // getters. They are kept apart from the per-activity preferences used for the list
        // position.
        SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
    			MODE_PRIVATE);
        if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", mode.name());
	    		editor.commit();
	    	}
        }
    	if (message != null && message.length() > 0) {
	    	showToast(message);
    	}
    }
    
    /**
     * Any mode other than ONE_TRACK or ALL_TRACKS shows the off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeat) {
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    	if (indicator != null) {
	        switch (repeat) {
	        case OFF:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	            break;
	        case ONE_TRACK:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
	            break;
	        case ALL_TRACKS:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
	            break;
	        default:
	        	indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	            break;
	        }
    	}
    }
    
    /**
     * The service is updated first, then the local playlist, then the indicator and preferences.
     * Each step is skipped independently when its target is null.
     */
    private void setRepeatMode(RepeatMode repeat, String message) {
    	if (audioService != null) {
    	   audioService.setRepeatMode(repeat);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(repeat);
    	}
    	updateRepeatIndicator(repeat);
        SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
    			MODE_PRIVATE);
        if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", repeat.name());
	    		editor.commit();
	    	}
        }
    	if (message != null && message.length() > 0) {
	    	showToast(message);
    	}
    }
    
    /**
     * Enum.valueOf never returns null and throws IllegalArgumentException for an unknown name. A
     * stored value therefore stops loading if a RepeatMode constant is renamed. The fallbacks
     * below run only when prefs is null.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
    			MODE_PRIVATE);
        if (prefs != null) {
	        mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
        	if (playlist != null) {
        		mode = playlist.getRepeatMode();
        	} else if (audioService != null) {
        		mode = audioService.getRepeatMode();
        	} else {
        		mode = RepeatMode.OFF;
        	}
        }
        return mode;
    }
    
    /**
     * Same rules as getRepeatMode: stored names must stay valid PlaylistMode constants, and an
     * unknown name throws instead of falling back.
     */
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
    			MODE_PRIVATE);
        if (prefs != null) {
	        mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
	    			PlaylistMode.SEQUENTIAL.name()));
        }
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.getPlaylistMode();
    		} else if (audioService != null) {
	    		mode = audioService.getPlaylistMode();
	    	} else {
	    		mode = PlaylistMode.SEQUENTIAL;
	    	}
    	}
    	return mode;
    }
    
    /**
     * statusText is kept even when the view is missing, so the title still reaches the saved
     * state.
     */
    final void setTrackTitle(String title) {
    	statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(title);
        }
    }
    
    /**
     * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a not-loaded
     * answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixvoro.arro04.Audio65546.PlaylistManager.action.LOAD",
                null, this, Audio65546_PlaylistManager.class);
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME",
                PLAYLIST_CACHE_NAME);
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * While audioService.hasTrack() holds, the share text comes from the service, unless it equals the
     * no-track string. Otherwise it comes from the playlist, skipped when playlist.getCurrentIndex() is -1. The
     * final fallback uses ActionBarHelper.getTitle.
     */
    private Intent buildShareIntent() {
		String text = "";
    	AudioService service = audioService;
        if (service != null && service.hasTrack()) {
        	String nowPlayingText = service.getNowPlayingText();
        	if (nowPlayingText != null && nowPlayingText.length() > 0) {
	        	// The no-track placeholder is not shared, so text stays empty; only the URI can be
	        	// added after it.
	        	if (!nowPlayingText.equals(getString(R.string.no_track))) {
        			text = getString(R.string.listening_to, nowPlayingText);
	        	}
        	}
    		AudioItem item = service.getCurrentItem();
    		if (item != null) {
    			if (item.shouldShareUri()) {
	    			if (text.length() > 0) {
	    				text += " ";
	    			}
	    			text += item.getUri();
    			}
    		}
        } else {
        	if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
	        		AudioItem item = playlist.getCurrentItem();
					text = buildTrackLabel(item); 
	    		}
        	}
        }
    	
    	if (text.length() == 0) {
			text = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, actionBarTheme));
		}
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, text);
    	return intent;
    }
    
    /**
     * When the refresh item does not exist yet, the spinner is deferred through
     * startProgressPending. onCreateOptionsMenu applies it, and the flag survives in the saved
     * state.
     */
    private void showRefreshProgress() {
    	if (refreshItem != null) {
    		refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		startProgressPending = false;
    	} else {
    		startProgressPending = true;
    	}
    }
    
	/**
	 * Clears the spinner and any deferred request, so a later menu creation shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressPending = false;
	}
    
	/**
	 * The seek bar is looked up again on every call, because onStop drops the reference. A
	 * position or duration of -1 is shown as "0:00". Another refresh is scheduled after 1000 ms
	 * only when audioService.isPlaying() holds. The listener is attached again on each call.
	 */
	final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
    		if (audioService != null && isPlayingPlaylist()) {
		        seekBar.setEnabled(true);
	            if (audioService.hasTrack()) {
	                seekBar.setMax(audioService.getDuration());
	                if (trackTitleView == null) {
	                	setTrackTitle(audioService.getNowPlayingText());
	                }
	                int position = audioService.getCurrentPosition();
	                if (position != -1) {
	                	seekBar.setProgress(position);
		                setCurrentTime(TimeFormatter.format(position));
	                } else {
	                	seekBar.setProgress(0);
	                	setCurrentTime("0:00");
	                }
	                int duration = audioService.getDuration();
	                if (duration != -1) {
	                	setTotalTime(TimeFormatter.format(duration));
				    } else {
	                	setTotalTime("0:00");
					}
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(positionUpdater, 1000);
	                }
	            } else {
	                seekBar.setProgress(0);
	            }
	            seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
	            updatePlayPauseButtons(audioService.isPlaying());
    		} else {
    			// A bar for another playlist, or with no service, is disabled but keeps its last
    			// progress.
    			seekBar.setEnabled(false);
    		}
        }
    }
	
	/**
	 * Same hand-off as expandPlaylist: the playlist goes through Audio65546_PlaylistManager.setCurrentPlaylist, and
	 * the intent carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.ixvoro.arro04.Audio65546.PlaylistManager.action.SAVE",
				null, this, Audio65546_PlaylistManager.class);
		intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_NAME);
		// The static hand-off happens before startService, because the manager reads it only when
		// the SAVE intent runs.
		Audio65546_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing this activity's
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean audioIsPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
	    	playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (audioIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * Inner class: the unqualified fields and methods in onReceive act on the enclosing activity,
     * the same object that onStart passes in.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * The calling activity.
         */
        final Audio65546 activity;

        /**
         * Constructor.
         * @param activity the calling activity.
         */
        public PlaylistManagerReceiver(Audio65546 activity) {
			super();
			this.activity = activity;
		}

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// The service check is computed before playlist is replaced, so it compares the
            	// service's playlist against the old list. Moving it below the assignment would
            	// compare it against the freshly loaded list instead.
            	boolean updateService = (audioService != null &&
            			(audioService.getPlaylist() == null ||
            				audioService.getPlaylist().matches(playlist)));
            	// Modes come from preferences and override whatever the loaded file stored.
            	RepeatMode repeat = getRepeatMode();
            	PlaylistMode mode = getPlaylistMode();
				Playlist newPlaylist = Audio65546_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setPlaylistMode(mode);
					syncServicePlaylist(playlist);
					refreshList(getListView());
	            	updateShuffleIndicator(getPlaylistMode());
	            	updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved again here. The expanded case skips this step,
					// because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
	                // Hands the list to the service again when it held none, or held the list
	                // shown before the load.
	                if (updateService) {
		                audioService.setPlaylist(playlist);
	                	audioService.updatePlaylist();
	                }
                	updateSeekBar();
					// A paused service on this list restarts the time blink, as a Paused state
					// broadcast would.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlayerState() == PlayerState.Paused) {
	                	if (blinkTimer != null) {
	                		blinkTimer.startBlinking();
	                	}
					}
				}
            } else if ("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A failed load falls back to expanding the playlist from resources.
            	expandPlaylist();
            } else if ("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same steps as PLAYLIST_LOADED, without the save and the blink restart.
            	boolean updateService = (audioService != null &&
            			(audioService.getPlaylist() == null ||
            				audioService.getPlaylist().matches(playlist)));
            	RepeatMode repeat = getRepeatMode();
            	PlaylistMode mode = getPlaylistMode();
				Playlist newPlaylist = Audio65546_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setPlaylistMode(mode);
					syncServicePlaylist(playlist);
					refreshList(getListView());
	            	updateShuffleIndicator(getPlaylistMode());
	            	updateRepeatIndicator(getRepeatMode());
	                if (updateService) {
		                audioService.setPlaylist(playlist);
	                	audioService.updatePlaylist();
	                }
				}
            	// The spinner is hidden even when the manager returned no playlist.
            	hideRefreshProgress();
            } else if ("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// The playlist was saved.
            } else if ("com.ixvoro.arro04.Audio65546.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusString = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
            		// The status extra must be a PlaylistStatus name, or valueOf throws. Only
            		// ERROR_EXPANDING has an effect.
            		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            		switch (status) {
            		case ERROR_EXPANDING:
            			hideRefreshProgress();
            			break;
            		default:
            			break;
            		}
            	}
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
        /**
         * The calling activity.
         */
        final Audio65546 activity;

		/**
         * Constructor.
         * @param activity the calling activity.
         */
		public SetRingtoneReceiver(Audio65546 activity) {
			super();
			this.activity = activity;
		}

		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.ixvoro.arro04.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        /**
         * The calling activity.
         */
        Audio65546 activity;

        public void onReceive(Context context, Intent intent) {
            Audio65546 audio = activity;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        
        /**
         * The calling activity.
         */
        final Audio65546 activity;

        /**
         * Constructor.
         * @param activity the calling activity.
         */
        public AudioServiceReceiver(Audio65546 activity) {
			super();
			this.activity = activity;
		}

		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
    		if (activity.isPlayingPlaylist()) {
	            if ("com.ixvoro.arro04.broadcast.STATE_CHANGED".equals(action)) {
	            	// The player was stopped, paused
	            	// or started. When playing, the
	            	// total time and the position must be
	            	// updated based on the current track.
	            	String stateName = intent.getStringExtra("com.ixvoro.arro04.extra.STATE");
	            	int playerType = intent.getIntExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
	            	// The STATE extra must be present and name a PlayerState constant. A null name
	            	// makes valueOf throw NullPointerException, and an unknown name throws
	            	// IllegalArgumentException.
	            	PlayerState state = PlayerState.valueOf(stateName);
	            	switch (state) {
	            	// Preparing already shows the pause button and resets the time to 0:00 until
	            	// the track starts.
	            	case Preparing:
	            		if (activity.audioService != null) {
   	            			activity.setTrackTitle(activity.audioService.getNowPlayingText());
	            		}
						activity.updatePlayPauseButtons(true);
						if (activity.blinkTimer != null && activity.timeCurrentView != null) {
							activity.blinkTimer.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
                		activity.setCurrentTime("0:00");
	            		break;
	            	case Stopped:
						if (activity.seekBar == null) {
				        	activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
                		activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.blinkTimer != null && activity.timeCurrentView != null) {
							activity.blinkTimer.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked, unless it already shows the no-track text.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
	            		break;
	            	case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.blinkTimer != null && activity.timeCurrentView != null) {
							activity.blinkTimer.stopBlinking();
							activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
	            	// Paused blinks the time instead of hiding it, and the seek bar keeps its
	            	// position.
	            	case Paused:
	            		activity.updatePlayPauseButtons(false);
	            		if (activity.blinkTimer != null) {
	            			activity.blinkTimer.startBlinking();
	            		}
	            		break;
	            	default:
	            		break;
	            	}
	            	// Every state change redraws the rows, so they can reflect the new player
	            	// state.
	            	BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	            } else if ("com.ixvoro.arro04.broadcast.POSITION_CHANGED".equals(action)) {
	            	// Positions are applied only while the seek bar reference exists. They are
	            	// dropped between onStop and the next updateSeekBar.
	            	if (activity.seekBar != null) {
		            	int position = intent.getIntExtra("com.ixvoro.arro04.extra.SEEK_POSITION", 0);
		            	activity.seekBar.setProgress(position);
		                activity.setCurrentTime(TimeFormatter.format(position));
	            	}
	            } else if ("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            	// The text that identifies the track being
	            	// played has changed.
	                String text = intent.getStringExtra("com.ixvoro.arro04.extra.NOW_PLAYING_TEXT");
	    			// Empty text becomes the no-track string. While the player is stopped, new
	    			// text is blanked unless the current title is the no-track string.
	    			if (text == null || text.length() == 0) {
	    				text = activity.getString(R.string.no_track);
	                } else if (activity.audioService != null &&
	                		activity.audioService.getPlayerState() == PlayerState.Stopped &&
	                		activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
	                }
	                activity.setTrackTitle(text);
	            } else if ("com.ixvoro.arro04.broadcast.ERROR".equals(action)) {
	            	// The player encountered an error. Report
	            	// it to the user.
	            	String message = intent.getStringExtra("com.ixvoro.arro04.extra.ERROR_MESSAGE");
	            	if (message != null) {
	            		// A null message leaves the title unchanged.
	            		activity.setTrackTitle(message);
	            	}
	            }
    		}
        }
    }

    /**
     * Phase of the paused-time blink: BlinkRunnable2 shows the time when true and flips it on
     * each run.
     */
    boolean blinkVisible = false;

    /**
     * Formats milliseconds the same way as the on-screen times.
     */
    static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    /**
     * Debug logging is off, so this always returns false.
     */
    static boolean isDebugLogging() {
        return false;
    }

    /**
     * Reads the static flag, which starts true and is never changed in this class.
     */
    static boolean isAutoResume() {
        return autoResume;
    }

    /**
     * Starts blinking the time display.
     */
    void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.startBlinking();
        }
    }

    /**
     * Shows the stored shuffle and repeat modes on their indicators.
     */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
}
