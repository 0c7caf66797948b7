/*
 * Runs the playlist screen: a list of tracks with play, pause, previous, next, shuffle and repeat
 * controls, plus a seek bar, a title line and a track info dialog. onStart binds to AudioService,
 * and commands go to the service as startService intents. Three receivers, registered in onStart
 * and removed in onStop, turn broadcasts back into UI updates through package-visible members. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Audio74335_PlaylistManager, which passes it over through a static field. Shuffle and repeat
 * modes are kept in shared preferences and applied again to every new playlist.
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
 * Lists the tracks of a playlist and controls their playback.
 */
public class Audio74335 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so its value is shared by every instance of this activity.
     */
    private static boolean autoResume = true;
    /**
     * Shared by all instances. onCreate asks it whether the action bar should be set up with home
     * as up.
     */
    private static HomeAsUpHelper sThemeHelper = new HomeAsUpHelper();
    /**
     * Stays -1 until onCreate resolves it through ActionBarHelper. It is also used to look up the
     * station name for share text.
     */
    int themeId = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Read by onStart, onStop and playTrack to choose between binding, unbinding or just
     * refreshing the UI. onStop always resets it to false.
     */
    boolean serviceBound = false;
    /**
     * Set as soon as bindService is called. This stops onStart from issuing a second bind while
     * serviceBound is still false.
     */
    private boolean bindRequested = false;
    /**
     * Decides whether the options menu keeps its refresh item. It is true only for expandable
     * playlists and is saved across rotation as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * These switches gate the context menu entries and the share action. They are all true here,
     * and onContextItemSelected checks them once more before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    boolean cacheBound;
    /**
     * When set, the next refreshList that finds both a playlist and a bound service starts track
     * 0, provided the service is stopped or is paused on another list. onCreate clears it.
     */
    boolean autoPlayPending;
    /**
     * True while the track info dialog is up. It is saved across rotation, and on restore it makes
     * onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once by onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState reach
     * the dialog's children through it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState stores it only while the
     * dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * The text of the track info dialog, filled by setTrackInfo and saved across rotation. A null
     * or empty value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is saved across rotation, so onCreate can tell
     * that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The metadata task that is running. onDestroy cancels it, and showTrackInfo or a failed asset
     * open clear it.
     */
    InfoTask trackInfoTask;
    /**
     * Live stream URL whose metadata fetch last failed. A stream with this URL shows track info
     * without a new fetch. Survives rotation under the key LastBad7Html.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes from the manager instead of being built in onCreate. It
     * controls saving in onStop and reloading in onRestart, and it is saved across rotation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private Audio74335$PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the spinner was asked for before the options menu created refreshItem.
     * onCreateOptionsMenu applies it then. It is also saved across rotation.
     */
    private boolean progressPending;
    /**
     * Stays null until onCreateOptionsMenu finds the item, and remains null when needRefresh is
     * false. showProgressAction uses the null to defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * List scroll state taken from onSaveInstanceState or onRestoreInstanceState. onResume applies
     * it once and then clears it.
     */
    private Parcelable listState;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private PlayerCacheUpdateTask loadTask;
    /**
     * Added to list row positions to get the playlist index. Clicks, context menus and context
     * item ids all use it.
     */
    private int listOffset;
    /**
     * The last text passed to setTrackTitle. The receivers compare it with the no_track string,
     * and it is saved across rotation as StatusText.
     */
    String statusText;
    /**
     * Null until onCreate builds it or a manager broadcast delivers it. Almost every handler
     * checks it before use.
     */
    Playlist playlist;
    PlaylistLoader playlistLoader;
    /**
     * Null until the service connection supplies it, and null again after onDestroy. Every command
     * path checks it before sending an intent.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * updatePlaybackUi and resetSeekBar look it up again, and onStop sets it to null. A null
     * therefore means the screen is stopped or has not been refreshed since.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Audio74335$AudioServiceReceiver audioReceiver;
    private Audio74335$SetRingtoneReceiver ringtoneReceiver;
    boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so the runnables posted through it run on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;
    
    /**
     * Each activity instance gets its own connection. onStart and playTrack bind with it, and
     * onStop unbinds it.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);

    private ServiceConnection cacheConnection = new PlayerCacheServiceConnection(this);
    
	/**
	 * Drives the blinking of the time text while paused. startTimeBlink and stopTimeBlink only
	 * forward to it, after their null checks.
	 */
	MediaControls blinkTimer = 
		new MediaControls(new PlayerBlinkRunnable(this)); 
	
    /**
     * Posted on the seek bar one second ahead by updatePlaybackUi, but only while the service is
     * playing.
     */
    Runnable progressUpdater =new PlayerProgressUpdateRunnable(this);
    
    /**
     * Builds the share text for an item: the title, then artist, album and year in brackets, then
     * the URI if the item shows it. Example: title Song, artist Ann and year 1960 give Song
     * (Ann, 1960). With no title only the URI is used, and a null item gives an empty string. A
     * non-empty result is wrapped in R.string.listening_to; an empty one stays empty so callers
     * fall back to the station name.
     */
    private String getTrackDescription(AudioItem item) {
        String s = "";

        if (item != null) {
            // A null or empty title goes to the else branch, where the URI alone becomes the text.
            s = item.getTitle();
            if (s != null && s.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts are added, separated by commas, so there is never a leading
                // comma or an empty pair of brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }                            
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                              
                }
                // The URI follows the bracket part after a single space. With no bracket part, the
                // title is followed by a space and then the URI.
                if (item.shouldShareUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.getUri();
                }
            } else {
                // A title-less item with a URI shares just the URI, wrapped in listening_to below.
                if (item.getUri() != null && item.getUri().length() > 0) {
                    s = item.getUri();
                } else {
                    s = "";
                }
            }
        }
        if (s.length() > 0) {
            s = getString(R.string.listening_to, s);
        }
        return s;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
        
    @Override
    public void onBackPressed() {
    	// The helper runs first, because the superclass call that follows may finish the activity.
    	LifecycleHelper.onBackPressed(Audio74335.this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
    	// Clicks are matched by view id. Views with any other id fall through every case and do
    	// nothing.
    	if (v != null) {
	        switch (v.getId()) {
	            case R.id.play:
	            	// Nothing happens until the service is bound. The click is not queued for
	            	// later.
	            	if (audioService != null) {
	            		// The service gets this playlist before play, so the play action always
	            		// applies to the list shown here. The track index is 0 when there is no
	            		// playlist.
	            		audioService.setPlaylist(playlist);
	            		audioService.updatePlaylist();
	                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                    intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                    intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
	                    
	                    startService(intent);
	                }
	                break;
	            case R.id.pause:
	                if (audioService != null) {
	                    // Pause and stop send their actions whatever playlist the service is
	                    // playing. Only prev and next check isPlayingThisPlaylist first.
	                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                    startService(intent);                           
	                }
	                break;
	            case R.id.stop:
	                if (audioService != null) {
	                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(intent);                            
	                }
	                break;
	            case R.id.prev:
	                // When the service plays this list, the service moves the track. Otherwise
	                // only the local selection moves and the rows are redrawn.
	                if (isPlayingThisPlaylist()) {
	                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                    startService(intent);                            
	                } else {
	                	// Without a service playing this list, the selection moves only inside the
	                	// local playlist. The redraw then shows the new current row, and nothing
	                	// is played.
	                	if (playlist != null) {
		                    playlist.previous();
		                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
		                    if (adapter != null) {
		                        adapter.notifyDataSetChanged();
		                    }		                    
	                	} else {
	                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                	}
	                }
	                break;
	            case R.id.next:
	                if (isPlayingThisPlaylist()) {
	                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                    startService(intent);                            
	                } else {
	                	if (playlist != null) {
		                    playlist.next(AdvanceReason.MANUAL);
		                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
		                    if (adapter != null) {		                    
		                        adapter.notifyDataSetChanged();
		                    }
	                	} else {
	                		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                	}
	                }
	                break;
	            case R.id.indicator_shuffle_box:
	            	// Any mode other than SEQUENTIAL switches back to sequential.
	            	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	            		setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            	} else {
	            		setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            	}
	            	break;
	            case R.id.indicator_repeat_box:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS, then back to OFF.
                    switch (getRepeatMode()) {
                        // Example: OFF becomes ONE_TRACK with the repeating_current_song toast. A
                        // second tap gives ALL_TRACKS, and a third tap returns to OFF.
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
	            	break;
	        }  
    	}      
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        
        // Stays true for every group handled here. An item id of -1 or an unknown group returns
        // the superclass result.
        boolean retVal = true;
        
        // Note: list index will be incremented by listOffset
        int id = item.getItemId();
        if (id != -1) {
            // onCreateContextMenu stores the row position as each item's id, so adding listOffset
            // turns it into a playlist index. For example, row 3 with offset 0 is index 3.
            int listIndex = listOffset + id;
            switch (item.getGroupId()) {
                case 1:
                    // Each sound type is checked again against its flag before anything is set.
                    if (ringtoneEnabled) {
                        setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION); 
                    }
                    break;            
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(listIndex,  RingtoneManager.TYPE_ALARM);                    
                    }          
                    break;         
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // A null item shows error_could_not_get_selected_item and no share
                            // sheet opens.
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String text = getTrackDescription(audioItem);
                                // An item with neither a title nor a URI gives empty text, so the
                                // station name from the action bar title is used.
                                if (text.length() == 0) {
                                    String stationName = ActionBarHelper.getTitle(Audio74335.this, themeId);
                                    text = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                // Track info: onPrepareDialog reads pendingItem when dialog 3 opens and starts the
                // fetch there.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            // pendingItem is handed to dialog 3. onSaveInstanceState also stores
                            // it, so an interrupted fetch is resumed after rotation.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        // Only cacheable items that are not live streams are downloaded. Groups 11
                        // and 12 differ only in the autoplay flag. Without a bound cache service,
                        // the request goes to the service by intent.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            // With a bound cache service the download is requested by a direct
                            // call. The intent below covers the case where the service is not
                            // bound.
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, true);
                            } else {
	                            Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD", 
	                                    null, getApplicationContext(), 
	                                    AudioCacheService.class);
	                            intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
	                            intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", true);
	                            startService(intent);
                            }
                        }
                    }    
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, false);
                            } else {
	                            Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD", 
	                                    null, getApplicationContext(), 
	                                    AudioCacheService.class);
	                            intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
	                            intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", false);
	                            startService(intent);
                            }
                        }
                    }        
                    break;
                case 13: 
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null  && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                	// Groups 14 and 15 both start playback of the chosen row through playTrack.
                	playTrack(listIndex);
                	break;
                    
                case 15:
                    playTrack(listIndex);
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act on the service only when it plays this list
                        // and the row is its current track.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            // The service is told to update its playlist and has auto-resume
                            // turned off before the pause intent goes out. Stop and rewind follow
                            // the same order.
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.updatePlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;            
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateScreen = false;

                    	// Rewinding the current track seeks the player to 0 and clears the stored
                    	// progress. For any other row only the stored progress is cleared, which
                    	// needs the cache service.
                    	if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    		audioService.updatePlaylist();
                    		audioService.setAutoResume(false);
                    		// Seeking is a direct call on the bound service, unlike pause and
                    		// stop, which go through intents.
                    		audioService.seekTo(0);
                    		if (cacheService != null) {
                    			// The stored progress is keyed by the row's URI. Without a bound
                    			// cache service the seek still happens but the stored value stays.
                    			cacheService.setProgress(playlist.getUri(listIndex), 0);
                    		}
                    		updateScreen = true;
	                    } else {
	                    	if (cacheService != null) {
	                    		cacheService.setProgress(playlist.getUri(listIndex), 0);
	                    		updateScreen = true;
	                    	}
	                    }

	                    if (updateScreen) {
	                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }	                    	
	                    }
                    }
                    break;                        
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes the cached file by direct call, or by intent when the
                                // cache service is not bound.
                                cacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DELETE", 
                                        null, getApplicationContext(), 
                                        AudioCacheService.class);
                                intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        } else {
            retVal = super.onContextItemSelected(item);   
        }
        return retVal;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come after the superclass call and before any findViewById, because
        // every lookup below depends on the inflated layout.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // Show media controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID as the inflated id lets the inflated controls keep the id from their own
            // layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the hierarchy. A null result hides the stub, so the
            // screen has no controls instead of an empty slot.
            View controls = stub.inflate();
            if (controls != null) {
                TextView titleView = 
                    (TextView)controls.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // A colour that fails to parse leaves the layout's default colour.
                        int titleColor = ColorParser.parseColor("#bebebe");
                        titleView.setTextColor(titleColor);
                    } catch (IllegalArgumentException e) {
                        // Use default color, do nothing
                    }
                }
            } else {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them later. The prev and next buttons only need their listeners wired here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }        
        if (playButton!= null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }        
        if (pauseButton!= null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton!= null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton!= null) {
            nextButton.setOnClickListener(this);
        }
        
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
        	shuffleBox.setOnClickListener(this);
        }
        
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
        	repeatBox.setOnClickListener(this);
        }
        
        // -1 means the theme has not been resolved yet.
        if (themeId == -1) {
            // Set only once per instance, so configuration handling that reuses the instance keeps
            // the resolved theme.
            themeId = com.ixvoro.arro04.ActionBarHelper.getThemeId(this);
        }

        // Set up action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	com.ixvoro.arro04.ActionBarHelper.setupActionBar(actionBar, false, sThemeHelper.shouldUseHomeAsUp(this, "classic"));
            com.ixvoro.arro04.ActionBarHelper.applyTheme(this, actionBar, themeId);
        } 
        
        ListView listView = getListView();
        // A long press on a row builds its menu in onCreateContextMenu, and the choice comes back
        // in onContextItemSelected.
        registerForContextMenu(listView); 
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	// The background image is set here and released again in onDestroy.
        	ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio74335_background_image);
        }

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            // ARGB value: alpha 0x7F is about half opacity, over dark grey 0x333333.
            backgroundFrosting.setBackgroundColor(0x7F333333);
        }     
               
        // Set when a track info fetch was running at save time. It forces a max age of 0 for the
        // playlist load below.
        boolean requestedTrackInfo = false;
        // These keys mirror onSaveInstanceState. A saved pendingItem means a track info fetch was
        // running when the state was saved.
        if (savedInstanceState != null) {
            // Screen rotation or state has been purged
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The failed URL survives rotation, so a stream that failed before is not fetched
            // again in the new instance.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                requestedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the saved title. setTrackTitle writes the same text back into
                // statusText.
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Read playlist
        autoPlayPending = false;
        // While the manager already loads or expands, no second request is sent. Its broadcast
        // will deliver the playlist.
        if (Audio74335_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is computed again only on a fresh start. After rotation the saved flag
            // is kept.
            if (savedInstanceState == null) {
                // App first started
                playlistExpandable = 
                    Playlist.isExpandable(this, 
                            R.array.Audio74335_track_types, 
                            R.array.Audio74335_track_files);
                // needRefresh follows expandability, so the refresh item appears only for
                // expandable playlists.
                needRefresh = playlistExpandable;
            }

            if (Audio74335_PlaylistManager.isExpanding(this)) {
                // Brings back the spinner for an expansion that is still running, for example
                // after rotation. Its EXPANDED or ERROR broadcast hides it again.
                showProgressAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio74335_track_types, 
                    R.array.Audio74335_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load playlist
                long maxAgeMillis = 
                	(showingTrackInfo || requestedTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                // Expandable lists wait for a manager broadcast, so the list stays without an
                // adapter until PLAYLIST_LOADED or the follow-up expansion arrives. The max age
                // above is 0 while track info is involved and otherwise DAY_IN_MILLIS, which is
                // 86,400,000 ms.
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built right away from the track resource arrays,
                // using the stored shuffle and repeat modes.
                playlist = new PlaylistBuilder(this)
                    .setName("Audio74335/playlist_478678_503402_74335")
                    .setTracks(this, 
                        R.array.Audio74335_track_files, 
                        R.array.Audio74335_track_titles, 
                        R.array.Audio74335_track_descriptions, 
                        R.array.Audio74335_track_types)
                    .setExpandMode(ExpandMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwnerClassName(getClass().getName())
                    .build();
                // autoPlayPending was cleared just before, so this first refresh installs the
                // adapter and restores the position without starting playback.
                refreshList(listView);
            }
        }
        
        // Volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The helper gets the content layout, found by R.id.contentLayout, after the playlist
        // setup.
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppUtil.initialize(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, 
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast relies on the menu coming from the list view registered in onCreate, whose menu
        // info is an AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo info = 
            (AdapterView.AdapterContextMenuInfo)menuInfo; 
        int listIndex = info.position + listOffset;
        
        // Rows outside the playlist's valid range get neither a header nor any items.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Every item uses the row position as its id and its group as the action.
                // onContextItemSelected adds listOffset back to get the playlist index.
                menu.add(6, info.position, 0, 
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry also needs a phone radio, see hasCellularService.
            if (ringtoneEnabled && hasCellularService()) {
                // The ringtone entry needs both its flag and hasCellularService. Notification and
                // alarm entries need only their flags.
                menu.add(1, info.position, 0, 
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, 
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, 
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, 
                        R.string.audio_context_menu_share);                
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog ids used here: 0 is the about dialog, 2 is the track info dialog, and 3 is the
        // progress dialog shown while track info loads.
        switch(id) {
            case 0: 
                dialog = AboutDialogFactory.createAboutDialog(this); 
                break;
            case 2: 
                {
                    LayoutInflater factory = LayoutInflater.from(this);              
                    // Inflated without a parent because the AlertDialog hosts the view. The field
                    // keeps it reachable for onPrepareDialog and onSaveInstanceState.
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new PlayerDialogClickListener(this))
                        .setOnCancelListener(new PlayerDialogCancelListener(this));
                    dialog = builder.create();
                }
                break;
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog hands control to PlayerTaskCancelListener
                    // with this activity.
                    progressDialog.setOnCancelListener(new PlayerTaskCancelListener(this));

                    dialog = progressDialog;
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = 
                    (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once, when the menu is created, so its text
                    // reflects the track playing at that moment.
                    actionProvider.setShareIntent(createShareIntent());
                }
            }    
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The default menu is inflated after the screen's own menu, so its items follow the screen
        // items.
        inflater.inflate(R.menu.default_options_menu, menu);
        
        // The refresh item stays only when needRefresh is set. A spinner requested before the item
        // existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressAction();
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
                
        
        if (trackInfoTask != null) {
            // cancel(true) allows a running fetch to be interrupted. Clearing the field,
            // pendingItem and audioService drops this instance's references to its work and to the
            // service.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingItem = null;
        audioService = null;
        
        if (backgroundImage != null) {
	        // Both the image and the background slot are cleared so the view does not keep the
	        // background bitmap after destroy.
	        backgroundImage.setImageDrawable(null);
	        backgroundImage.setBackgroundDrawable(null);
	        backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Adjust for listOffset
        int listIndex = position + listOffset; 
        // Negative indexes are ignored.
        if (listIndex >= 0) {
            playTrack(listIndex);
        }
        // The superclass call runs after playTrack, whether or not a track was started.
        super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.stop:               
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(intent);                            
                }
                break;
            case R.id.refresh:
                // The list position is stored first, so refreshList can restore it after
                // expansion.
                saveListPosition();
                // Expansion replaces the list through the EXPANDED broadcast, and refreshList then
                // restores the position saved just before.
                expandPlaylist();
                break;
            case R.id.share:       
                startActivity(createShareIntent());
                break;
            case R.id.shuffle_mode_on:
            	// Shuffle choices report false so that the helper and the superclass also see
            	// them.
            	setShuffleMode(PlaylistMode.SHUFFLE, null);
                // Returning false lets the shared handlers below also see the choice, even though
                // the mode has already been applied.
                retVal = false;
            	break;
            case R.id.shuffle_mode_off:
            	setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                retVal = false;
            	break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists; otherwise they go on to
                // the helper.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    retVal = false;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    if (audioService != null) {
                    	if (playlist.getCurrentIndex() != -1) {
                    		// The list selection is a row, so listOffset is taken off the playlist
                    		// index. The early return skips the toast below.
                    		getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    		return true;
                    	}
                    }
                }
                // Reached when there is no playlist, no bound service or no current index.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();                
                break;
            default:
                retVal = false;
                break;
        }
        
        // An unhandled item goes to ActionBarHelper, then to the superclass. The result is true as
        // soon as either of them handles it, and true for every item this method handled itself.
        if (!retVal && !com.ixvoro.arro04.ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
            retVal = false;
        } else {
            retVal = true;
        }
        
        return retVal;
    }

    @Override
    protected void onPause() {
    	LifecycleHelper.onPause(Audio74335.this);
        super.onPause();

        // Stored here so refreshList can restore the scroll position when the playlist arrives
        // again.
        saveListPosition();
        // Cleared on each pause, so the flag is true only between onRetainNonConfigurationInstance
        // and the next onPause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            // When showingTrackInfo is false, the dialog keeps whatever contents it had before.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing title still shows a line, the track_has_no_title text, while
                        // the other sections are hidden when empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title)); 
                        }
                    }
                    
                    View artistTag = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, shoutcast and description all follow one pattern:
                    // heading, rule and text are shown together when the value is non-empty and
                    // hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTag != null) artistTag.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTag != null) artistTag.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    
                    View albumTag = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTag != null) albumTag.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTag != null) albumTag.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    
                    View yearTag = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTag != null) yearTag.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTag != null) yearTag.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    
                    View shoutcastTag = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTag != null) shoutcastTag.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTag != null) shoutcastTag.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    
                    View descriptionTag = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTag != null) descriptionTag.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            // Scroll down
                            ScrollView scrollview = 
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted rather than run now, so the scroll view sees the
                                // visibility changes made above.
                                scrollview.post(new PlayerScrollRunnable(this, scrollview));
                            }
                        }
                    } else {
                        if (descriptionTag != null) descriptionTag.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }                
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Live streams, assets and other items each
            // use a different task type.
            AudioItem item = pendingItem;
            if (item != null) {
                // A live stream is fetched by URL only when the URL differs from lastFailedUrl. The
                // same URL shows the info with an empty result.
                if (item.getTrackType().isLiveStream()) {
                    String url = item.getUri();
                    // Example: when a stream's URL equals lastFailedUrl, no task starts and the
                    // item is shown with the empty result at once.
                    if (differsFromFailedUrl(url)) {
                        pendingItem = item;

                        PlayerTrackErrorListener onComplete = 
                        		new PlayerTrackErrorListener(this, item);
                        // The task is kept in trackInfoTask so onDestroy can cancel it.
                        // pendingItem stays set, so a rotation during the fetch starts it again.
                        MetadataTask task = new MetadataTask(onComplete); 
                        trackInfoTask = task;
                                                
                        task.execute(url);
                    } else {
                        // PlaybackResult.empty makes setTrackInfo fall back to the item's own
                        // title with no stream details.
                        showTrackInfo(item, PlaybackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    
                    PlayerTrackInfoCallback onComplete = new PlayerTrackInfoCallback(this, item);
                    
                    // Assets are opened relative to the playlist folder; for example, folder a and
                    // file b.mp3 give a/b.mp3. A null or empty folder leaves the name as is.
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(onComplete);
                        trackInfoTask = task;

                        try {
                            // Open the asset's file descriptor
                            String fileName = item.getUri();
                            // The playlist is null while it reloads after a configuration change.
                            String folderPath = (playlist != null) ? playlist.getFolder() : null;
                            if (folderPath != null && !"".equals(folderPath)) {
                                fileName = folderPath + "/" + fileName;
                            }
                            
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened by descriptor, which the catch below handles.
                            task.execute(new android.content.res.AssetFileDescriptor[] {getAssets().openFd(fileName)});
                            
                        } catch (IOException e) {
                            // On failure the task and item are cleared and the info is still
                            // shown, so the progress dialog does not stay open.
                            e.printStackTrace();
                            
                            // Don't keep dialog box running
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new PlayerShowTrackInfoRunnable(this, item));                                    
                            }
                        }
                    } else {
                        LocalMetadataTask task = new LocalMetadataTask(onComplete);
                        trackInfoTask = task;
                        
                        // Items that are neither live streams nor assets are read from their URI
                        // by LocalMetadataTask.
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, nothing is fetched and a runnable is posted instead.
                if (handler != null) {
                    handler.post(new PlayerUnableToGetInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The checked entries are refreshed every time the menu is prepared, so they always show
    	// the stored modes.
    	MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);
	    if (shuffleRoot != null) {
	    	int modeId = R.id.shuffle_mode_off;
	    	if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
	    		modeId = R.id.shuffle_mode_off;
	    	} else {
	    		modeId = R.id.shuffle_mode_on;
	    	}
	    	
	    	SubMenu typeSubMenu = shuffleRoot.getSubMenu();
	    	if (typeSubMenu != null) {
		    	MenuItem modeItem = typeSubMenu.findItem(modeId);
		    	if (modeItem != null) {
		    		modeItem.setChecked(true);
		    	}
	    	}
	    }

	    MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);
	    if (repeatRoot != null) {
	    	SubMenu repeatSubMenu = repeatRoot.getSubMenu();
	    	if (repeatSubMenu != null) {
	    		RepeatMode repeatMode = getRepeatMode();
	    		int repeatModeId = R.id.repeat_mode_off;
	    		// Modes without their own entry fall back to checking repeat_mode_off.
	    		switch (repeatMode) {
	    		case OFF:
	    			repeatModeId = R.id.repeat_mode_off;
	    			break;
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
	    		}
		    	MenuItem modeItem = repeatSubMenu.findItem(repeatModeId);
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
        // Only expandable playlists are reloaded. EXPANDED status expands again, SAVED loads a
        // copy up to a day old, and every other status leaves the list as it is.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio74335_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Applied in onResume, once the list has been set up.
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart and before onResume, which is where the list state is applied.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Cleared after use, so a later resume does not jump back.
        if (listState != null) {
            // The list view restores its own scroll position from the saved state.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        LifecycleHelper.onResume(Audio74335.this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The flag is set before the superclass call. Its return value is passed on unchanged.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {       
        super.onSaveInstanceState(savedInstanceState);
        
        // Also kept in the field, which onResume clears after applying it.
        listState = getListView().onSaveInstanceState();
        // The same state also stays in the field, and onResume applies it if the activity resumes
        // without being recreated.
        savedInstanceState.putParcelable("listState", listState);        
        
        // Only a non-null pendingItem is written. onCreate takes the presence of GettingTrackInfo
        // as a fetch that was cut off.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows. Otherwise no TrackInfoScrollY key
        // is written, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollview = 
                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                // Save scroll position of scrollview
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // The helper runs before the theme update and before any binding or receiver registration.
        LifecycleHelper.onStart(Audio74335.this);
        ActionBar actionBar = getSupportActionBar();
        com.ixvoro.arro04.ActionBarHelper.updateTheme(actionBar, themeId);
        // Read on every start, so a changed preference applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first has not yet connected.
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;
            
            Intent intent = new Intent(
                "com.ixvoro.arro04.audio.action.START", 
                    null, this, AudioService.class);
            
            intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
            // The bind creates the service if needed. The START action and PLAYER_TYPE travel in
            // the bind intent itself.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each null check pairs a register here with the unregister in onStop.
        if (audioReceiver == null) {
            // The filter lists exactly the five actions that the audio receiver's onReceive tests
            // for.
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.TRACK_CHANGED");            
            filter.addAction("com.ixvoro.arro04.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio74335$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }      
        }
        if (ringtoneReceiver == null) {
            // Covers both ringtone service outcomes, which the receiver accepts without acting on
            // them.
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixvoro.arro04.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio74335$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            // Covers every manager action the playlist receiver handles, including PLAYLIST_SAVED,
            // which it ignores.
            IntentFilter filter = new IntentFilter("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio74335$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }      
        }        
        
        // Finds the seek bar again after onStop dropped it, and brings it up to date.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, because savePlaylist would replace the
        // playlist in the manager's static field.
        if (playlistExpandable && !Audio74335_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();                
        }
        if (loadTask != null) {
            // A load task still running is cancelled with interruption and dropped when the screen
            // stops.
            loadTask.cancel(true);
            loadTask = null;
        }
        
        if (serviceBound || bindRequested) {
        	// Both flags are reset so that the next onStart binds again.
        	unbindService(audioConnection);
        	// Clearing both flags after unbinding lets the next onStart bind again.
        	serviceBound = false;
        	bindRequested = false;
        }
        
        if (audioReceiver != null) {
            // Each receiver from onStart is unregistered and its field set to null, so the next
            // onStart registers a fresh one.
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
        
        // Dropping these views makes them be looked up again. A null trackTitleView also makes
        // updatePlaybackUi refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        
        // Also clears progressPending, so no spinner comes back when the menu is rebuilt.
        hideProgressAction();
        
        // The helper runs last, after the receivers are gone and the views are dropped.
        LifecycleHelper.onStop(Audio74335.this);
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
        }
    }
    
    /**
     * Reads the stored repeat mode, OFF if none is stored. valueOf never returns null, so the
     * fallback below runs only when no preferences object comes back. A stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        // This is the same preference file that setRepeatMode and setShuffleMode write to.
        SharedPreferences settings = 
            getSharedPreferences("com.ixvoro.arro04.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String value = 
                settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // The mode is stored under its enum name. For example, ALL_TRACKS is read back from
            // the string ALL_TRACKS.
            mode = RepeatMode.valueOf(value);
        }
        
        if (mode == null) {
        	if (playlist != null)
        		mode = playlist.getRepeatMode();
        	else if (audioService != null) {
        	    mode = audioService.getRepeatMode();
        	} else {
        	    mode = RepeatMode.OFF;
        	}
        }
        
        return mode;
    }
    
    /**
     * Same scheme as getRepeatMode, for the shuffle mode, defaulting to SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
    	PlaylistMode mode = null;
        SharedPreferences settings = 
            getSharedPreferences("com.ixvoro.arro04.AudioActivity", Context.MODE_PRIVATE);
        
        if (settings != null) {
            String value = 
                settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            // The default name SEQUENTIAL is used when nothing is stored. A stored name that is
            // not a PlaylistMode makes valueOf throw.
            mode = PlaylistMode.valueOf(value);
        }
        
        if (mode == null) {
        	if (playlist != null)
        		mode = playlist.getPlaylistMode();
        	else if (audioService != null) {
        		mode = audioService.getPlaylistMode();
        	} else {
        		mode = PlaylistMode.SEQUENTIAL;
        	}
        }
        
        return mode;
    }
    
    /**
     * The playlist goes to the manager through a static field, because the intent carries only the
     * file name. It must be set before the service starts.
     */
    final void savePlaylist() {
        // Uses the same file name as loadPlaylist and expandPlaylist, so the load, save and expand
        // requests all name the same file.
        Intent intent = 
            new Intent("com.ixvoro.arro04.Audio74335.PlaylistManager.action.SAVE", null, this, 
                    Audio74335_PlaylistManager.class);
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", 
                "Audio74335_playlist.json");
        
        Audio74335_PlaylistManager.setCurrentPlaylist(playlist);
        // The request is asynchronous, and its outcome arrives as a PLAYLIST_SAVED or ERROR
        // broadcast, which the playlist receiver handles.
        startService(intent);
    }   
    
    /**
     * The share text prefers the service's now-playing text, skipping the no_track placeholder,
     * plus the item URI when the item shows one. Otherwise it uses the current playlist item, and
     * as a last resort the station name.
     */
    private Intent createShareIntent() {
        String text = "";
        
        if (audioService != null && audioService.hasTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            // The no_track placeholder is skipped, so a bare placeholder never ends up as the
            // shared text.
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }
            // The URI is appended after a space even when no title text was found. In that case
            // the text is just the URI.
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                String url = item.getUri();
                text += url;
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Without a service track, the playlist's current item is described instead. An index
            // of -1 means there is none.
            text = getTrackDescription(playlist.getCurrentItem());
        }
        
        // Empty text at this point falls back to the station name, so the share intent always
        // carries some text.
        if (text.length() == 0) {
            String stationName = 
                ActionBarHelper.getTitle(Audio74335.this, themeId);
            text = getString(R.string.listening_to, stationName);
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        
        return intent;
    }
    
    /**
     * Shows the spinner in the refresh item, or remembers the request until onCreateOptionsMenu
     * creates the item.
     */
    private void showProgressAction() {
        // Sets the indeterminate progress layout as the refresh item's action view.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    
    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        String typeName = null;
            
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: 
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION: 
                typeName = getString(R.string.notification_sound);                
                break;
            case RingtoneManager.TYPE_ALARM: 
                typeName = getString(R.string.alarm_sound);                
                break;
            default: 
                // The callers in onContextItemSelected pass only these three types.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        
        return typeName;
    }
    
    /**
     * True unless the phone type is NONE. A missing telephony service also counts as having
     * service.
     */
    private boolean hasCellularService()
    {
        boolean canMakePhoneCalls = false;
        TelephonyManager telephonyManager = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Any phone type other than NONE counts as having a radio.
        if(telephonyManager == null || 
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                  canMakePhoneCalls = true;
        }
        return canMakePhoneCalls;
    }
    
    /**
     * A null URL never counts as new.
     */
    boolean differsFromFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }
    
    /**
     * Whether the cache service holds a downloaded file for the given URI.
     */
    boolean isCached(String uri) {
        // The checks short-circuit, so the file path is built only when a service is bound and the
        // URI is non-empty.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }
    
    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = 
            new Intent("com.ixvoro.arro04.Audio74335.PlaylistManager.action.LOAD", null, this, 
                    Audio74335_PlaylistManager.class);
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", 
                "Audio74335_playlist.json");
        // The manager receives the age limit in milliseconds, for example DAY_IN_MILLIS or 0.
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAgeMillis);
        startService(intent);            
    }    
    
    /**
     * Starts the manager expanding a fresh playlist that has no tracks, using the resource arrays.
     * The PLAYLIST_EXPANDED broadcast installs the result and hides the spinner.
     */
    final void expandPlaylist() {
        // Use service to expand playlist
        Intent intent = 
            new Intent("com.ixvoro.arro04.Audio74335.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
                    Audio74335_PlaylistManager.class);
        
        // This local playlist shadows the field. The field changes only when the broadcast
        // arrives.
        Playlist playlist = new PlaylistBuilder(this)
            .setName("Audio74335/playlist_478678_503402_74335")
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClassName(getClass().getName())
            .build();
        
        if (playlist != null) {
            // The manager receives the empty template playlist through its static field and the
            // track data as the four resource array ids below.
            Audio74335_PlaylistManager.setCurrentPlaylist(playlist);
            // Tracks are passed as resource ids rather than as contents.
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio74335_track_files);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID", 
                    R.array.Audio74335_track_titles);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio74335_track_descriptions);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    R.array.Audio74335_track_types);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", 
                    "Audio74335_playlist.json");
            // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save.
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // Expand playlist
            startService(intent);
            
            // Use Action Bar to show progress indicator
            showProgressAction();               
        } else {
            // Runs only if build returns null. The list is then refreshed with whatever the field
            // already holds.
            Toast.makeText(Audio74335.this, R.string.unable_to_expand_playlist, 
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    final void hideProgressAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Cleared whether or not the item exists, so a deferred spinner request is cancelled too.
        progressPending = false;
    }
    
	/**
	 * Enables the seek bar only while the service plays this playlist, and fills it from the
	 * service's position and duration. A -1 from either shows 0:00. While playing, progressUpdater
	 * is scheduled one second out.
	 */
	final void updatePlaybackUi() {
        // Always looked up again instead of reusing the field, so every call works on the seek bar
        // of the current layout.
        seekBar =(SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A service playing another playlist leaves the bar disabled here, without touching
            // the buttons or the times.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, so the positions set below and those from
                    // POSITION_CHANGED use the same scale.
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means playTrack or onStop dropped it, so the title is
                    // refreshed from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Example: a position of -1 resets the bar to 0 and the text to 0:00. Any
                    // other value is formatted by TimeFormatter.
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));    
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));    
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                    	// Posted rather than run, so the first update comes one second later.
                    	// Nothing is posted while paused, so polling stops.
                    	seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);    
                }
                // A new listener object is attached on every call.
                seekBar.setOnSeekBarChangeListener(new com.ixvoro.arro04.SeekBarListener3(this));
                // Brings the buttons into line with the service's actual playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Pause shows only while playing this playlist; otherwise play shows. Exactly one of the two
     * buttons is visible.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // A playing flag alone is not enough. When the service plays another playlist, this screen
        // still shows play.
        if (isPlaying && isPlayingThisPlaylist()) { 
            // Hide play button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }        
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            
            // Show pause button
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }        
            if (pauseButton!= null) {
                pauseButton.setVisibility(View.VISIBLE);
            }                    
        } else {
            // Show play button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }        
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }            
            
            // Hide pause button
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }        
            if (pauseButton!= null) {
                pauseButton.setVisibility(View.GONE);
            }            
        }
    }
    
    /**
     * Stops the time display from blinking and shows it.
     */
    void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stopBlinking();
            // Forces the text visible again in case the blink stopped while it was hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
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
     * Resets the seek bar and the current time to zero.
     */
    void resetSeekBar() {
        // Looks the seek bar up when onStop dropped it, so a Stopped broadcast still resets the
        // bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Save list selection and top of visible region into shared preferences.
     */
    private void saveListPosition() {
        // Example: row 12 is the first visible row and its top is 30 px above the list. That
        // stores listIndex 12 and listTop -30, which setSelectionFromTop restores.
        int idx = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no first child, which gives an offset of 0.
        int top = (v == null) ? 0 : v.getTop();

        // getPreferences is private to this activity, which is where refreshList reads listIndex
        // and listTop back.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", idx); 
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // Player state and current index are written only when a playlist exists.
                    // Without one, only the scroll position is stored.
                    editor.putString("playerState", 
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack", 
                            playlist.getCurrentIndex());                
                }

                // commit writes synchronously, so the position is stored before the activity goes
                // on.
                editor.commit();
            }
        }   
    }    
    
    /**
     * True only when both exist and the service's playlist matches this one.
     */
    final boolean isPlayingThisPlaylist() {
        // Relies on Playlist.matches, so a different object describing the same list still counts
        // as this playlist.
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }
    
    final void setCurrentTime(String time) {
        // The view is looked up on first use and then cached. setTotalTime and setTrackTitle cache
        // their views the same way.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }     
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }        
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }     
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }        
    }
    
    final void setTrackTitle(String title) {
    	// Stored so the title survives rotation as StatusText.
    	statusText = title;
        // The cached view is cleared by onStop and playTrack. That null is what tells
        // updatePlaybackUi to fetch the title from the service.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }        
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the mode
     * as REPEAT_MODE, which getRepeatMode reads. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // The service, the playlist and the stored preference all get the same mode, so later
        // getRepeatMode calls return it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.setRepeatMode(repeatMode);
        }
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences settings = 
        	getSharedPreferences("com.ixvoro.arro04.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("REPEAT_MODE", 
        				repeatMode.name());
        		// commit writes synchronously, so the mode is stored before the toast appears.
        		editor.commit();
        	}
        }
        
        // Menu choices pass null, so only taps on the indicator show a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);        
        }
    }
    
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }             
    }
    
    /**
     * Applies the mode to this playlist and to the service's playlist, then stores it as
     * PLAYLIST_MODE for getPlaylistMode.
     */
    private void setShuffleMode(PlaylistMode mode, String toastMessage) {
        // Only SHUFFLE calls shuffle. Switching to SEQUENTIAL sets the mode without calling any
        // reordering method.
        if (playlist != null) {
        	playlist.setPlaylistMode(mode);
        	if (mode == PlaylistMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }
        // The service's playlist gets the same mode even when it is a different list from the one
        // shown here.
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
    	if (serviceList != null) {
    		serviceList.setPlaylistMode(mode);
    		// The service list is shuffled again only if its order differs from this playlist. For
    		// example, when it is the same object just shuffled above, it is not shuffled twice.
    		if (mode == PlaylistMode.SHUFFLE &&
    				(playlist == null || !serviceList.hasSameOrder(playlist))) { 
    			serviceList.shuffle();      		
    		}
    	}
    	
    	// The indicator icon follows the new mode at once, before the preference is written.
    	updateShuffleIndicator(mode);
        
        SharedPreferences settings = 
        	getSharedPreferences("com.ixvoro.arro04.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("PLAYLIST_MODE", 
        				mode.name());
        		editor.commit();
        	}
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);        
        }
    }
    
    private void updateShuffleIndicator(PlaylistMode mode) {
        // Any mode other than SEQUENTIAL or SHUFFLE shows the off icon.
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }      
    }
    
    /**
     * Shows the stored shuffle and repeat modes on their indicators.
     */
    void updateIndicators() {
        // Both indicators are driven by the stored preferences, not by the current playlist
        // object.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * Sets or updates the adapter and restores the stored scroll position. If autoPlayPending is set,
     * it starts track 0 when the service is idle or busy with another playlist. autoPlayPending is
     * cleared after one check.
     */
    void refreshList(ListView l) {
        if (l != null) {
            // The first call creates the adapter, and later calls only hand it the current
            // playlist.
            if (getListAdapter() == null) {
                setListAdapter(new com.ixvoro.arro04.PlaylistAdapter(this, playlist, 
                		R.layout.audio_list_row_audio74335));
            } else {                 
                com.ixvoro.arro04.PlaylistAdapter adapter = 
                	(com.ixvoro.arro04.PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int idx =
                    settings.getInt("listIndex", 0);
                int top = 
                    settings.getInt("listTop", 0);
                // Restores the position stored by saveListPosition. With nothing stored, both
                // values default to 0, the top of the list.
                getListView().setSelectionFromTop(idx, top);
            }
            
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isMatch = playlist.matches(audioService.getPlaylist());
                // Example: a stopped service always starts track 0, a service paused on another
                // list also starts it, and a service paused on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
                    playTrack(0);         
                }
                // Cleared only when the check could run. Without a playlist or a service the flag
                // stays set for a later call.
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Hands the given playlist to the audio service. If the service plays a
     * matching playlist, the service's current track is selected in it.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list, nothing is handed over at all.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips the index copy and gets the new list directly
            // below.
            if (servicePlaylist != null) {
                // checkState is called before the isSameAs and matches checks below.
                Playlist.checkState();
                
                // Ignore if playlist is equivalent to current playlist
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A playlist the service is not playing is not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually
                    // playing. Otherwise the item is looked up in the new list, first as an item,
                    // then by URI.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // When the service's index is -1 or points at another item, the service's
                        // current item is searched for in the new list.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // The search is first by item and then by URI, so an equal track with
                            // a changed object is still found.
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied even when the index was not.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // Reached when the service had no playlist, when its list is the same as this one, or
            // when it matches the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.updatePlaylist();
        }
    }
    
    /**
     * Checks in order: external storage is mounted, a playlist exists, the item is valid, it is
     * not a live stream, and for ringtones a phone radio is present. Each failure shows a toast.
     * Otherwise SetRingtoneService gets the item, the folder and the type.
     */
    private void setAsRingtone(int listIndex, int soundType) {
        boolean ok = true;
        // External storage is checked first, so no other check runs while it is not mounted.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Audio74335.this,
                    getString(R.string.unable_to_set_no_external_storage, 
                            getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
            ok = false;
        }
        if (ok) {
            if (playlist != null) {
                // An out-of-range index leaves the item null, which shows
                // error_could_not_get_selected_item.
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(Audio74335.this,
                                getString(R.string.unable_to_set_live_stream, 
                                        getSoundTypeName(soundType)),
                                        Toast.LENGTH_LONG).show();
                    } else if (!hasCellularService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio74335.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the sound type, and
                        // its result comes back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, 
                                SetRingtoneService.class);    
                        
                        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM", 
                                item);
                        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER", 
                                playlist.getFolder());
                        intent.putExtra("com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE", 
                                soundType);   
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio74335.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio74335.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Sets the current index, then hands the playlist to the service and starts play at listIndex.
     * The item comes from the list adapter at listIndex, so the index must be valid for the
     * adapter.
     */
    void playTrack(int listIndex) {
        // The current index is set even when no service is bound, so the selection moves
        // regardless.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        // Needs an adapter already installed by refreshList, and listIndex must be a valid
        // position in it.
        AudioItem item = (AudioItem)getListAdapter().getItem(listIndex);
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.updatePlaylist();
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), 
                null, this, audioService.getClass());            
            // The play intent carries the index just set as the playlist's current index.
            i.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", listIndex);
            startService(i);
            
            // Forces the next updatePlaybackUi to take the title from the service.
            trackTitleView = null;
            
            // When not yet bound, the same intent is used to bind. Once bound, the UI is updated
            // at once.
            if (!serviceBound) {
            	// The flag keeps onStart from issuing a second bind while this one is pending.
            	bindRequested = true;
        		bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();                
            }
        }
    }
    
    /**
     * One toast is reused, so quick taps replace its text instead of queuing new toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast starts with empty text and then takes each message in turn through
            // setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Clears the fetch state first, so a later onSaveInstanceState does not save a pending fetch.
     * The dialog is shown by a posted task.
     */
    void showTrackInfo(final AudioItem item, 
            PlaybackResult result) {
        // Both fields are cleared before posting, so a rotation after this point does not restart
        // the fetch.
        trackInfoTask = null;
        pendingItem = null;
        
        if (handler != null) {
        	// Posted instead of run directly, so the dialog changes happen in a later pass of the
        	// handler's thread.
        	handler.post(new PlayTrackRunnable(this, item, result));   
        }
    }
    
    /**
     * Fills the track info fields from the item and the stream's metadata.
     */
    void setTrackInfo(AudioItem item, PlaybackResult result) {
        // Example: item title Radio and stream title Song give Radio, a blank line, then Song. A
        // nonzero status counts as online.
        if (result != null && result != PlaybackResult.empty()) {
            // The system line separator joins the title and the stream details below.
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // Lines in order: online or offline, current and unique listeners, peak listeners,
            // maximum listeners, bitrate. For example, status 0 gives the offline text on the
            // first line.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.getCurrentListeners()),
                            Integer.valueOf(result.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.getBitrate())))
                    .toString();
        } else {
            // Without stream metadata the stream section is empty, so onPrepareDialog hides it.
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Cleared so that onPrepareDialog hides artist, album and year. Only the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Same formatting as the seek bar time labels.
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
     * Returns the static flag, whose value is shared by every instance.
     */
    static boolean isAutoResume() {
        return autoResume;
    }
}
