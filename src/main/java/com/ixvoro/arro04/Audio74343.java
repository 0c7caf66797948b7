/*
 * Shows a fixed audio playlist as a list with playback controls and drives a bound audio service
 * and an audio cache service from it. The playlist is either built directly from resource arrays
 * or, when it is expandable, obtained from a playlist manager service that loads a saved file or
 * expands the resources and answers by broadcast. onStart binds the audio service and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters them, so broadcasts
 * reach the screen only between those calls. Commands go to the service as intents passed to
 * startService, while its broadcasts update the views through package-visible fields. Repeat and
 * shuffle modes are kept in a shared preferences file and pushed to both the activity's playlist
 * and the service's playlist.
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

public class Audio74343 extends SherlockListActivity
	implements View.OnClickListener {

	/**
	 * A static helper shared by every instance; onCreate consults it once to decide whether the
	 * action bar shows home-as-up.
	 */
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();

    /**
     * The value that isAutoResume returns; nothing in this class changes it from true.
     */
    private static boolean autoResume = true;
    private Audio74343$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * If set, onStop cancels this task and clears it.
     */
    private LoadTask loadTask;
    /**
     * The content view of track-info dialog 2, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState; it is null until that dialog is first created.
     */
    private View trackInfoView;
    
	/**
	 * The scroll offset of the track-info dialog. onSaveInstanceState reads it from the scroll
	 * view, onCreate restores it, and resetTrackInfoScroll sets it back to 0.
	 */
	int scrollY;

	/**
	 * These track-info fields are shown by dialog 2 and survive recreation through the saved-state
	 * bundle. An empty or null field hides its heading, line and text in onPrepareDialog.
	 */
	String infoTitle;

	String infoAlbum;

	String infoArtist;

	String infoYear;

	String infoShoutcast;

	String infoDescription;

	/**
	 * The running metadata task. onDestroy cancels it, and showTrackInfo or an asset I/O error
	 * clears it.
	 */
	InfoTask infoTask;

	/**
	 * The item whose info dialog 3 is fetching. It is saved under GettingTrackInfo, so a recreated
	 * activity knows that a fetch was in progress.
	 */
	AudioItem pendingItem;

	/**
	 * Compared with a live item's URI by differsFromFailedUrl, and kept across recreation under
	 * the key LastBad7Html.
	 */
	volatile String lastFailedUrl;

	/*
    * plays streams by default
    */
    private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Together with bindRequested, this flag decides whether onStart binds and whether onStop must
	 * unbind.
	 */
	boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, so that onStart does not bind a second time before the
	 * connection reports back.
	 */
	private boolean bindRequested = false;
	
	/**
	 * These switches gate the context-menu items and the share menu item; all of them start true.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	
	private boolean shareMenuEnabled = true;
	
	boolean blinkVisible = false;
	
	/**
	 * A handler created on the thread that constructs the activity. showTrackInfo and
	 * onPrepareDialog post dialog work to it so that the work runs after the current call returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * The display rotation recorded at the end of onCreate; it is -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Each connection receives this activity; audioConnection is the one that onStart and
	 * playTrack bind and that onStop unbinds.
	 */
	private ServiceConnection audioConnection = new PlaylistServiceConnection(this);
	private ServiceConnection cacheConnection = new PlaylistCacheConnection(this);
	
	/**
	 * Set false in onCreate. When true, bindListView starts track 0 if the service is stopped, or
	 * paused on another playlist, and then clears the flag.
	 */
	boolean autoPlayPending;
	
	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;	
	
	/**
	 * The theme id, resolved once in onCreate; -1 means it has not been resolved yet.
	 */
	int themeStyle = -1;

    private Audio74343$SetRingtoneReceiver ringtoneReceiver;
    private Audio74343$AudioServiceReceiver audioServiceReceiver;
    /**
     * The refresh action item. It is non-null only while the menu keeps the refresh action, and it
     * is used to swap in the progress view.
     */
    private MenuItem refreshItem;
	private ImageView backgroundImage;
	/**
	 * Records a progress request made before the menu existed; onCreateOptionsMenu applies it once
	 * the refresh item is available.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps the refresh item; it is true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Blinks the current-time label while playback is paused; the service receiver starts and
	 * stops it.
	 */
	MediaControls blinkTimer = new MediaControls(new PlaylistBlinkTask(this));
	/**
	 * refreshPlaybackUi posts this with a one-second delay, but only while the service is playing.
	 */
	Runnable positionUpdater = new PlaylistProgressTask(this);
	TextView currentTimeView;
	private TextView totalTimeView;
	SeekBar seekBar;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle. The receivers compare it with the no-track string, and
	 * it is kept across recreation.
	 */
	String statusText;
	AudioService audioService;
	Playlist playlist;
	PlaylistLoader playlistTask;
	
	AudioCacheService cacheService;
	
	boolean cacheBound;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to get playlist indexes, and subtracted again when scrolling to the
	 * current track.
	 */
	private int listOffset;
	/**
	 * The list scroll state saved by the framework; onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	
	/**
	 * Builds a "listening to" string from the specified audio item.
	 * The string will include the title, album, artist, and year,
	 * if available.
	 * 
	 * @param item The audio item containing track information.
	 * 
	 * @return A formatted string containing the track title.
	 */
	private String buildTrackTitle(AudioItem item) {
		// Example: title "Blue", no album, artist "Ann", year "2001" gives "Blue (Ann, 2001)"
		// before wrapping. With no title the URI is used alone, and with no URI the text is empty.
		// A non-empty result is passed through R.string.listening_to; an empty one stays empty so
		// callers fall back to the station name.
		String trackTitle;
		if (item != null) {
			trackTitle = item.getTitle();
			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear) {
					String s = trackTitle + " (";
					// Album, artist and year are joined with ", " in that order and absent parts
					// are skipped. For example, title "Blue" with album "Live" and year "1999"
					// gives "Blue (Live, 1999)".
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						} 
						if (hasYear) {
							s += ", " + year;
						} 
					} else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += ", " + year;
						}
					} else if (hasYear) {
						s += year;
					}
					trackTitle = s + ")";
				}
				// When the item allows sharing its URI, the URI is appended after a space, for
				// example "Blue (Live, 1999)" followed by a space and the URI.
				if (item.shouldShareUri()) {
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.getUri();
				}				
			} else {
				trackTitle = item.getUri();
				if ((trackTitle != null) && (trackTitle.length() > 0))
					trackTitle = item.getUri();
				else
					trackTitle = "";
			}
		} else {
			trackTitle = "";
		}
		if (trackTitle.length() > 0)
			trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}
	
	/**
	 * Sets the audio item at the specified index as a ringtone,
	 * notification sound, or alarm.
	 * 
	 * <p>The audio item will be further processed using the 
	 * {@link SetRingtoneService}.</p>
	 * 
	 * @param where The index in the playlist of the audio item.
	 * 
	 * @param type How to set the audio item. This may be one of
	 * {@link RingtoneManager#TYPE_RINGTONE},
	 * {@link RingtoneManager#TYPE_NOTIFICATION},
	 * or {@link RingtoneManager#TYPE_ALARM}.
	 */
	private void setAsRingtone(int where, int type) {
		// Any state other than mounted external storage is reported with the type label, and no
		// service is started.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(where))
					item = playlist.getItem(where);
				if (item != null) {
					String type_s;					
					// Live streams are refused for every type, and this check runs before the
					// phone check.
					if (item.getTrackType().isLiveStream()) {
                        type_s = getTypeLabel(type);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, type_s),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();						
					} else {
						// SetRingtoneService receives the item, its playlist folder and the type,
						// and it reports back by broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);						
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
			String type_s = getTypeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type_s),
					Toast.LENGTH_LONG).show();
		}
	}
    
	/**
	 * Asks the playlist manager to load the saved JSON file, bounded by maxAge in milliseconds.
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the manager receiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.ixvoro.arro04.Audio74343.PlaylistManager.action.LOAD",
				null,
				this,
				Audio74343_PlaylistManager.class);		
		intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74343_playlist.json");
        intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * On the first call this creates the list adapter; later calls only swap the adapter's
	 * playlist. It then restores the saved scroll position and performs a pending auto-play. It
	 * runs after every playlist replacement, so the adapter always shows the current playlist
	 * object.
	 */
	void bindListView(ListView lv) {
    	if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio74343));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}			

            // Restore scroll position if it has been saved
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// These values are written by saveListPosition; the defaults put the list at its
				// top.
				int savedIndex = prefs.getInt("listIndex", 0);
				int savedTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(savedIndex, savedTop);
			}
			if (autoPlayPending && (playlist != null) && (audioService != null)) {
	    	    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
	    	    // Start from the first track if the service is stopped, or paused on another playlist
		    	if (audioService.isStopped() ||
		    		(audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
		    	}
    			// The flag is cleared even when no track started, so each request triggers at most
    			// one auto-play attempt.
    			autoPlayPending = false;
			}
		}
	}

	/**
	 * Fills the track info fields from the stream metadata of
	 * the specified audio item.
	 * 
	 * @param item The audio item.
	 * @param result The stream metadata, if any.
	 */
	void setStreamTrackInfo(AudioItem item, PlaybackResult result) {
		// PlaybackResult.empty() is compared by identity, so only that exact object, or null,
		// takes the fallback branch.
		if ((result != null) && (result != PlaybackResult.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			// When the result has a song title, it is placed two line separators below the item
			// title.
			if (result.getSongTitle().length() > 0)
				infoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
			else
				infoTitle = item.getTitle();
			// Status, current and unique listeners, peak listeners, maximum listeners and bitrate
			// each go on their own line. A status of 0 reads as offline, and any other value reads
			// as online.
			infoShoutcast = new StringBuilder()
					.append((result.getStatus() != 0) ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.getCurrentListeners()),
							Integer.valueOf(result.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.getBitrate())))
					.toString();
		} else {
			infoTitle = item.getTitle();
			infoShoutcast = "";
		}
		// Artist, album and year are cleared, so onPrepareDialog hides their rows for this kind of
		// result.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.getDescription();
	}
	
	/**
	 * Ends a fetch by clearing infoTask and pendingItem, so a later save no longer records a fetch
	 * in progress. It then posts ActivityPrepareTask with the item and result to the handler.
	 */
	void showTrackInfo (AudioItem item, PlaybackResult result) {
		this.infoTask = null;
		this.pendingItem = null;
		if (handler != null)
			handler.post(new ActivityPrepareTask(this, item, result));
	}

	/**
	 * Returns whether the specified URI has been downloaded
	 * to the audio cache.
	 * 
	 * @param uri The URI of the audio item.
	 * 
	 * @return {@code true} if a cached file exists.
	 */
	boolean isCached(String uri) {
		// The checks short-circuit, so getPath is only called with a bound cache service and a
		// non-empty URI. The answer is a file-existence test made at the moment of the call.
		return ((cacheService != null) && (uri != null) && (uri.length() > 0) &&
				new File(cacheService.getPath(uri)).exists());
	}
	
	/**
	 * A null URL counts as not differing, so a live item without a URI never starts a metadata
	 * fetch.
	 */
	boolean differsFromFailedUrl(String url) {
		return ((url != null) && (!url.equals(lastFailedUrl)));
	}
	
	/**
	 * Plays the audio item at the specified index.
	 * 
	 * @param index The index of the audio item in the playlist.
	 */
	void playTrack(int index) {
		// The index is set on the playlist before the playlist is pushed to the service, so the
		// service sees the chosen track as current.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The item is taken from the adapter at the same index, so list positions and playlist
		// indexes must agree here. A null item, or no bound service, ends the call after only the
		// index change.
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView makes refreshPlaybackUi look the view up again and set it to
				// the service's now-playing text.
				titleView = null;
				// The service has already been started above. If it is not bound yet, a bind is
				// requested here and no refresh happens in this call.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Hands the specified playlist to the audio service, carrying
	 * over the service's current track and player state where the
	 * service plays the same playlist.
	 * 
	 * @param newPlaylist The playlist to hand over.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			// With no playlist in the service, the new playlist is handed over without copying any
			// index or state.
			if (oldPlaylist != null) {
				Playlist.checkState();
				// When isSameAs reports that the service holds the activity's current playlist,
				// the index search is skipped and only the player state is copied.
				if (!oldPlaylist.isSameAs(playlist)) {
					// A service playing an unrelated playlist keeps that playlist, and nothing is
					// handed over.
					if (!oldPlaylist.matches(newPlaylist))
						return;
					int currentIndex = oldPlaylist.getCurrentIndex();
					// The old index is trusted only while it still points at the item the service
					// is playing. Otherwise the item is searched for by equality and then by URI.
					// For example, if old index 3 now holds another track and the URI is found at
					// 5 in the new list, the result is 5.
					if ((currentIndex == -1) ||
							!AudioItem.isSameTrack(oldPlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or an out-of-range index leaves the new playlist's own
					// current index in place.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// The toast is created once with empty text and then reused, so each new message
			// replaces the text of the same toast.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers may pass only these three types.
	 */
	private String getTypeLabel(int type) {
		String type_s;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			type_s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			type_s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			type_s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return type_s;
	}

	/**
	 * Sets the text of the TextView used for displaying the
	 * total time for the current track.
	 * 
	 * <p>This is a convenience method that simply delegates to
	 * {@link android.widget.TextView#setText(CharSequence) TextView.setText(CharSequence)}
	 * after locating the appropriate TextView.</p>
	 * 
	 * @param time The time string.
	 */
	private void setTotalTimeText(String time) {
		// The view is looked up once and cached; a layout without this view makes the call do
		// nothing.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Sets the text of the TextView used for displaying the
	 * current time in the current track.
	 * 
	 * <p>This is a convenience method that simply delegates to
	 * {@link android.widget.TextView#setText(CharSequence) TextView.setText(CharSequence)}
	 * after locating the appropriate TextView.</p>
	 * 
	 * @param time The time string.
	 */
	final void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * Launches an intent to expand the playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.ixvoro.arro04.Audio74343.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio74343_PlaylistManager.class);
		// A fresh playlist carrying the stored modes is placed in the manager's static
		// current-playlist slot before the EXPAND intent is sent.
		Playlist defaultPlaylist = new PlaylistBuilder(this)
			.setName("Audio74343/playlist_478678_503402_74343")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwnerClassName(getClass().getName())
			.build();
		if (defaultPlaylist != null) {
			Audio74343_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
			// The four resource arrays supply files, titles, descriptions and types.
			// SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file that
			// startPlaylistLoad reads.
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74343_track_files);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74343_track_titles);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74343_track_descriptions);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74343_track_types);
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74343_playlist.json");
            intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The progress indicator stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
			// hides it.
			showRefreshProgress();
		} else {
			// If no playlist could be built, the list is rebound to whatever playlist the activity
			// already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListView(getListView());
		}		
	}
	
	/**
	 * Sets the value of the TextView used for displaying the
	 * track title and remembers it as the status text.
	 * 
	 * <p>This is a convenience method that simply delegates to
	 * {@link android.widget.TextView#setText(CharSequence) TextView.setText(CharSequence)}
	 * after locating the appropriate TextView.</p>
	 * 
	 * @param title
	 *          The title.
	 */
	final void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the receivers can still compare
		// against it.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * Retrieves the current repeat mode.
	 * 
	 * @return The current {@link RepeatMode}.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		// getString returns the OFF default when nothing is stored, so the playlist and service
		// fallbacks apply only when no preferences object is available. valueOf throws if the
		// stored name is not a RepeatMode.
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));		
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Retrieves the current playlist mode.
	 * 
	 * @return The current {@link PlaylistMode}.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		// The lookup order is the same as in getRepeatMode, with SEQUENTIAL as the default.
		// valueOf throws on an unknown stored name.
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			playlistMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		if (playlistMode == null)
			if (playlist != null)
				playlistMode = playlist.getPlaylistMode();
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		return playlistMode;
	}

	/**
	 * Saves the list position to a shared preferences object.
	 */
	private void saveListPosition() {
		// The first visible row and the top edge of its view let bindListView restore the exact
		// scroll position. For example, row 7 scrolled up by 20 pixels stores 7 and -20.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				// Player state and current index are stored as well, but only while a playlist
				// exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before the caller
				// continues.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns whether the service is playing the current playlist.
	 * 
	 * @return {@code true} if the service is playing the playlist.
	 */
	final boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) && 
			(playlist.matches(audioService.getPlaylist())));
	}
	
	/**
	 * Determines whether the device has phone capabilities.
	 * 
	 * @return {@code true} if the device can make and receive phone calls.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone being present, so only a device that
		// reports PHONE_TYPE_NONE is treated as having no phone.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Constructs an ACTION_SEND intent with the current
	 * track info.
	 * 
	 * @return An {@link Intent} containing the current track
	 * info.
	 */
	private Intent buildShareIntent() {
		String text = "";
		// The service's text is used when the service has a track. The no-track string is never
		// wrapped, but the URI may still be appended on its own. Otherwise the playlist's current
		// item is used, provided its index is not -1.
		if ((audioService != null) && audioService.hasTrack()) {
			String name = audioService.getNowPlayingText();
			if ((name != null) && (name.length() > 0) &&
					!name.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, name);
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.shouldShareUri()) {
				if (text.length() > 0)
					text += " ";
				text += item.getUri(); 
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			text = buildTrackTitle(playlist.getCurrentItem());
		}
		// Every path therefore ends with non-empty text, because the last fallback wraps the
		// action-bar title in listening_to.
		if (text.length() == 0)
			text = getString(R.string.listening_to,
				ActionBarHelper.getTitle(this, themeStyle));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * If the refresh menu item is visible, then, displays an
	 * indeterminate progress icon. Otherwise, sets a flag so
	 * that the item can be flipped to a progress icon when it's
	 * initially created by the options menu.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Any pending request is cleared as well, so a menu created later does not start showing
	 * progress.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

    /**
     * Refreshes the playback UI with the service's current
     * playback state.
     */
    final void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled and filled only while the service plays this playlist; in every
            // other case it is disabled.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    // The service returns -1 when there is no position or duration yet, and the
                    // label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        int delayMillis = 1000;
                        // A single delayed run of positionUpdater is posted, one second out, and
                        // only while the service is playing.
                        seekBar.postDelayed(positionUpdater, delayMillis);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new seek listener is attached on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new PlaylistSeekListener(this));
                // updatePlayPauseButtons applies isPlayingPlaylist again, and that condition
                // already holds on this path.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

	/**
	 * The playlist travels through the manager's static current-playlist slot rather than the
	 * intent, so it must be set before startService runs.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.ixvoro.arro04.Audio74343.PlaylistManager.action.SAVE",
				null,
				this,
				Audio74343_PlaylistManager.class);
		intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74343_playlist.json");
		Audio74343_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode,
		int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);		
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play pushes the playlist to the service first and then resumes at the playlist's
				// current index, or at 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist. Otherwise
				// they move this playlist's own current index and redraw the list, and no playback
				// starts.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();					
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else  if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();										
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle button toggles between the two modes, based on the stored mode
				// rather than the playlist's mode.
				PlaylistMode playlistMode = getPlaylistMode();
				if (playlistMode == PlaylistMode.SEQUENTIAL)
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}				
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the audio service and the
	 * playlist, updates the repeat indicator and stores the
	 * mode. A toast, if specified, will display the
	 * specified text.
	 * 
	 * @param repeatMode The new repeat mode.
	 * @param toastString Optional string to use as a toast,
	 * or {@code null} to suppress displaying the toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastString) {				
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);
		// getRepeatMode reads only this preference, so storing the mode here is what makes the new
		// mode stick.
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}			
		}
		if ((toastString != null) && (toastString.length() > 0))
			showToast(toastString);
	}
	
	/**
	 * Sets the shuffle mode on the playlist and on the
	 * audio service's playlist. If shuffle status is "on",
	 * invokes the {@link Playlist#shuffle playlist shuffle} method.
	 * Sets the shuffle indicator as well.
	 * <p>
	 * A toast, if specified, will display the specified text.
	 * 
	 * @param playlistMode The new shuffle mode.
	 * @param toastString Optional string to use as a toast,
	 * or {@code null} to suppress displaying the toast.
	 */
	private void setShuffleMode(PlaylistMode playlistMode, String toastString) {				
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
			// Every switch to SHUFFLE reshuffles the activity's playlist, even when the playlist
			// was already shuffled.
			if (playlistMode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(playlistMode);
			// The service's playlist is shuffled separately only when the activity has no playlist
			// or the two orders differ; when hasSameOrder holds, both keep the order just
			// produced.
			if (playlistMode == PlaylistMode.SHUFFLE) {
				if ((playlist == null) || !audioPlaylist.hasSameOrder(playlist))
					audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}			
		}
		if ((toastString != null) && (toastString.length() > 0))
			showToast(toastString);
	}
	
	/**
	 * Shows the icon for the repeat mode in the repeat indicator.
	 * <p>
	 * Does not perform any action if the layout has no
	 * repeat indicator.
	 * 
	 * @param repeatMode The repeat mode. Can be one of:
	 *      {@link RepeatMode#OFF RepeatMode.OFF},
	 *      {@link RepeatMode#ONE_TRACK RepeatMode.ONE_TRACK},
	 *      or {@link RepeatMode#ALL_TRACKS RepeatMode.ALL_TRACKS}.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		// The indicator is looked up on every call rather than cached, and any mode without its
		// own case shows the off icon.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}						
		}
	}
	
	/**
	 * Shows the icon for the shuffle mode in the shuffle indicator.
	 * <p>
	 * Does not perform any action if the layout has no
	 * shuffle indicator.
	 * 
	 * @param playlistMode The shuffle mode. Can be one of:
	 *      {@link PlaylistMode#SEQUENTIAL}
	 *   or {@link PlaylistMode#SHUFFLE}.
	 */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Any mode without its own case falls back to the shuffle-off icon.
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}						
		}
	}
		
	/**
	 * Updates the play/pause UI buttons if the current
	 * service is playing the playlist.
	 * <p>
	 * If playing, replaces the play button with the
	 * pause button. If not playing, replaces the pause
	 * button with the play button.
	 * 
	 * @param playing Whether the audio service is playing.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing with the service on this playlist; a service
		// playing another playlist leaves this screen showing play. Exactly one of the two buttons
		// ends up visible whenever both exist.
		boolean showPause = (playing && isPlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		// The item id carries the row's list position, and listOffset turns it into a playlist
		// index. Items whose id is -1 go straight to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			/*
			 * Adjust for playlist expansion.
			 */
			position += listOffset;
			// The group id selects the action: 1 to 3 for ringtone types, 4 for share and 6 for
			// track info, with the remaining groups covering playback and cache actions.
			switch (item.getGroupId()) {
			case 1:
				// The enable flags are checked again here. For the ringtone type, setAsRingtone
				// also checks for a phone.
				if (ringtoneEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmEnabled)
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				// Shares the chosen row's title, falling back to the screen title when
				// buildTrackTitle returns empty text.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {				
							String text = buildTrackTitle(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
								ActionBarHelper.getTitle(this, themeStyle));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();					
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);			
				}
				break;
			// Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the
			// metadata fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 14 and 15 both start playback of the chosen row.
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing; other rows are ignored.
			case 16:
				if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) &&
						playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track, rewind also seeks the service to 0. With a bound cache
			// service, any row's saved progress is reset to 0. The list is redrawn only when one
			// of these happened.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean rewind;
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
                        }
						rewind = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						rewind = true;
					} else {
						rewind = false;
					}
					if (rewind) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Groups 11 and 12 download a cacheable item that is not a live stream. Group 11
			// passes true as the third argument and AUTOPLAY, and group 12 passes false. Without a
			// bound cache service, a DOWNLOAD intent goes to AudioCacheService instead.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, true);                                        
                                } else {
                                    Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                                    intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
							}
						}
					}					
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.getTrackType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.getUri(), false, false);                                        
                                } else {
								    Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD",
								    		null,
								    		this.getApplicationContext(),
								    		AudioCacheService.class);
								    intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
								    intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", false);
								    startService(intent);
                                }
							}
						}
					}					
				}
				break;
			// Cancelling needs the bound cache service; without one, the request is dropped.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Delete uses the bound cache service or, when it is missing, a DELETE intent sent to
			// AudioCacheService.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.getUri());
                        } else {
                            Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", audioItem.getUri());
                            startService(intent);                                
                        }
					}
				}
				break;
			default: 
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // Inflating the stub swaps in the music controls layout; NO_ID leaves the inflated root
        // with the id that its own layout gives it.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
        	viewStub.setLayoutResource(R.layout.music_controls);
        	viewStub.setInflatedId(ViewStub.NO_ID);
        	View inflated = viewStub.inflate();
        	if (inflated == null) {
        		viewStub.setVisibility(View.GONE);
        	} else {
        		// The title colour is parsed at run time, and a parse failure keeps the layout's
        		// colour.
        		TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
        		if (titleView != null) {
        			try {
        				titleView.setTextColor(ColorParser.parseColor("#bebebe"));
        			} catch (IllegalArgumentException e) {
        				/*
        				 * Keep the default color.
        				 */
        			}
        		}
        	}
        }
		// Buttons are looked up only when not already cached, and each control sends its clicks to
		// onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);
		
		/*
         * Theme the action bar, etc.
         */
		if (themeStyle == -1)
			themeStyle = ActionBarHelper.getThemeId(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
				themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}		

		ListView lv = getListView();
		// A long press on a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(lv);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio74343_background_image);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(2134061875);

        /*
         * Restore persisted state.
         */
        boolean wasShowing = false;
        // Either an open info dialog or a fetch in progress counts as showing, and that changes
        // the maxAge passed to the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                wasShowing = true;
            }
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				wasShowing = true;
			}
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restored title text is written to the view immediately, before any service broadcast
			// arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
		// Creation never requests auto-play, so bindListView will not start a track from onCreate.
		autoPlayPending = false;
		// While the manager is still loading or expanding, no second request is started and the
		// result arrives by broadcast. isExpandable is computed fresh only on a first creation;
		// otherwise the restored flags are kept.
		if (Audio74343_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio74343_track_types, R.array.Audio74343_track_files);
			// Only an expansion in progress shows the progress indicator; a load in progress does
			// not.
			if (Audio74343_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			// An expandable playlist is loaded from its saved file and reaches the list through
			// the manager receiver. A fixed playlist is built from the resource arrays immediately
			// and bound directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio74343_track_types,
						R.array.Audio74343_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				/*
				 * Accept a playlist up to a day old, or any saved playlist
				 * while track info is being shown.
				 */
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (wasShowing || showingTrackInfo)
					maxAge = 0;
				startPlaylistLoad(maxAge);
			} else {			
				playlist = new PlaylistBuilder(this)
					.setName("Audio74343/playlist_478678_503402_74343")
					.setTracks(this, R.array.Audio74343_track_files,
                        R.array.Audio74343_track_titles, R.array.Audio74343_track_descriptions,
                        R.array.Audio74343_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwnerClassName(getClass().getName())
					.build();
				bindListView(lv);
			}
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		AppUtil.initialize(this);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
    		ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Item ids hold the row's list position, and onContextItemSelected adds listOffset back. A
        // row outside the playlist gets a menu with no items.
        int position = info.position + listOffset;
        if ((playlist != null) && playlist.isValidIndex(position)) {
        	AudioItem item = playlist.getItem(position);
        	if (item != null) {
	        	menu.setHeaderTitle(item.getTitle());
	        	// Track info is offered only when the row has an item; the ringtone entry also
	        	// needs a phone.
	        	menu.add(6, info.position, 0,
	                	R.string.audio_context_menu_track_info);
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        if (ringtoneEnabled && isPhoneAvailable())
	        	menu.add(1, info.position, 0,
	                	R.string.audio_context_menu_ringtone);
	        if (notificationEnabled)
	        	menu.add(2, info.position, 0,
	                	R.string.audio_context_menu_notification_sound);
	        if (alarmEnabled)
	        	menu.add(3, info.position, 0,
	                	R.string.audio_context_menu_alarm_sound);
	        if (shareEnabled)
	        	menu.add(4, info.position, 0,
	                	R.string.audio_context_menu_share);
        }
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 0 is About, 3 is the indeterminate progress dialog shown while track info loads,
		// and 2 is the track-info view; any other id goes to the superclass.
		switch(id) {
        case 0:
           	dialog = AboutDialogFactory.createAboutDialog(this);
        	break;
        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        	break;
        case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach
			// its children; it is replaced only when dialog 2 is created again.
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogOkListener(this))
				.setOnCancelListener(new PlaylistCancelListener(this));
			dialog = builder.create();
			break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider receives an intent built when the menu is created, so its text
        // reflects the track playing at that moment.
        if (shareMenuEnabled) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
        		ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
        		if (actionProvider != null) {
        			actionProvider.setShareHistoryFileName("share_history.xml");
        			actionProvider.setShareIntent(buildShareIntent());
        		}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
		// refreshItem is captured only when the refresh action is wanted, and any progress request
		// made earlier is applied now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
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
        // A running metadata task is cancelled with interruption allowed and then forgotten.
        if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		// Unbinding already happened in onStop; only the service reference is dropped here.
		audioService = null;
		// The drawables are detached so that the background view no longer holds them.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
    }

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// An index that is negative after adding listOffset is ignored, but the superclass still
		// receives the click.
		int index = position + listOffset;
		if (index >= 0)
			playTrack(index);
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		int itemId = item.getItemId();
		switch (itemId) {
        case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			consumed = true;
			break;
        // The scroll position is saved first because the expansion ends in bindListView, which
        // restores that saved position.
        case R.id.refresh:
        	saveListPosition();
        	expandPlaylist();
			consumed = true;			
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			consumed = true;			
			break;
		// The shuffle items are not marked consumed, so they still go on to handleMenuItem and
		// the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Repeat items count as consumed only when a playlist exists; without one they fall
		// through to the helper and the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;			
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;			
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;			
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
			// Jumping needs both a current index and a bound service, and the list position is the
			// index minus listOffset; otherwise a no-current-track toast is shown.
			if (audioService != null && playlist.getCurrentIndex() != -1) {
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				return true;
			}
			}
			Toast.makeText(this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			consumed = true;			
			break;
		default:
			break;
		}
		if (!consumed) {
			consumed = ActionBarHelper.handleMenuItem(this, item)
					|| super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The position is saved on every pause, so bindListView can restore the scroll after a
		// reload.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional field shows its heading, line and text together when non-empty and
			// hides all three otherwise; any view missing from the layout is skipped.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if ((infoTitle != null) && (infoTitle.length() > 0)) {
						titleTextView.setText(infoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(infoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(infoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(infoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(infoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
						descriptionTextView.setText(infoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);						
    					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// Scrolling is posted so that it runs after the new description has
    						// been laid out.
    						scrollView.post(new ScrollToEndRunnable(this, scrollView));
    					}                            
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }                    
			}
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				// Live items compare their URI with lastFailedUrl. An unchanged or null URI skips the
				// network and fills the dialog from an empty result.
				if (item.getTrackType().isLiveStream()) {
					/*
					 * Only fetch stream metadata if the URI differs from the last failed one.
					 */
					if (differsFromFailedUrl(item.getUri())) {
						pendingItem = item;
						PlaylistItemCallback callback = new PlaylistItemCallback(this, item);
						MetadataTask task = new MetadataTask(callback);
						infoTask = task;
                        task.execute(item.getUri());
					} else {
						showTrackInfo(item, PlaybackResult.empty());
					}
				} else {
					pendingItem = item;
					PlaylistLoadCallback callback = new PlaylistLoadCallback(this, item);
					// Assets are opened through the asset manager and read from a file descriptor,
					// while other items are read by URI.
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(callback);
						infoTask = task;
						try {
							String uri = item.getUri();
							// The asset path is the folder plus the URI, or the URI alone when the
							// folder is empty. The playlist is null while it reloads after a
							// configuration change.
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if ((folder != null) && !("".equals(folder))) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new IoErrorRunnable(this, item));
						}
					} else {
						LocalMetadataTask task = new LocalMetadataTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, NoItemRunnable is posted instead of starting any fetch.
				if (handler != null)
					handler.post(new NoItemRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks follow the stored modes each time the menu is prepared.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				PlaylistMode shuffleMode = getPlaylistMode();
				menuItem = subMenu.findItem((shuffleMode == PlaylistMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}			
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					menuItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					menuItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					menuItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					menuItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (menuItem != null)
					menuItem.setChecked(true);
			}			
		}													
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart, and the manager's saved status
        // chooses between re-expanding and reloading the file.
        if (playlistExpandable) {
			LifecycleHelper.onRestart();
	        PlaylistStatus status = Audio74343_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	            // The same one-day limit as in onCreate.
	            startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
	        }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The state is kept so that onResume can apply it to the list.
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
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // The list state is also kept in the field, so onResume reapplies it even when the
        // activity is not recreated.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog shows and has a scroll view; otherwise
		// no key is written, and onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
    protected void onStart() {
    	super.onStart();
		LifecycleHelper.onStart(this);
    	ActionBarHelper.updateTheme(getSupportActionBar(), themeStyle);
		// The player type is read from preferences again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// One bind per start: bindRequested blocks a second bind before the connection reports
		// back.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ixvoro.arro04.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
	        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
    	// Each receiver is registered only if its field is null, and onStop unregisters it and
    	// nulls the field, so it is registered at most once between onStart and onStop.
    	if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.ixvoro.arro04.broadcast.STATE_CHANGED");
            filter.addAction("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED");
           	filter.addAction("com.ixvoro.arro04.broadcast.POSITION_CHANGED");
    		filter.addAction("com.ixvoro.arro04.broadcast.TRACK_CHANGED");
    		filter.addAction("com.ixvoro.arro04.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Audio74343$AudioServiceReceiver(this);
    		if (audioServiceReceiver != null) {
    			registerReceiver(audioServiceReceiver, filter);
    		}
    	}
    	if (ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.ixvoro.arro04.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new Audio74343$SetRingtoneReceiver(this);
    		if (ringtoneReceiver != null) {
    			registerReceiver(ringtoneReceiver, filter);
    		}
    	}
    	if (playlistManagerReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.ixvoro.arro04.Audio74343.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistManagerReceiver = new Audio74343$PlaylistManagerReceiver(this);
    		if (playlistManagerReceiver != null) {
    			registerReceiver(playlistManagerReceiver, filter);
    		}    		
    	}
    	// Without a bound service yet, this refresh only disables the seek bar.
    	refreshPlaybackUi();    	
	}
    
    @Override
    protected void onStop() {
		super.onStop();
		// savePlaylist replaces the manager's current-playlist slot, so it is skipped while the
		// manager is saving or expanding.
		if (playlistExpandable) {
			if (!Audio74343_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
	        }
		}
		if (loadTask != null) {
        	loadTask.cancel(true);
        	loadTask = null;
		}
		// Unbinding also covers a bind that was requested but has not connected yet.
		if (serviceBound || bindRequested) {
	        unbindService(audioConnection);
	        serviceBound = false;
	        bindRequested = false;
		}
    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
   			audioServiceReceiver = null;
    	}
    	if (ringtoneReceiver != null) {
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}
    	if (playlistManagerReceiver != null) {
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
    	// Views that the receivers and refresh code look up lazily are dropped here and found
    	// again after the next start.
    	titleView = null;
    	seekBar = null;
    	// Progress is hidden and any pending request is cleared, so a restarted screen shows
    	// progress only when an expansion is started or detected again.
    	hideRefreshProgress();
    	LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Milliseconds as the time labels show them, for the seek bar and progress helpers.
	 */
	static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * A newly filled track info dialog starts scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		scrollY = 0;
	}

	/**
	 * Debug logging is off, so this always returns false.
	 */
	static boolean isDebugLogging() {
		return false;
	}

	/**
	 * The flag the service connection hands to AudioService.setAutoResume after it has set the
	 * playlist.
	 */
	static boolean isAutoResume() {
		return autoResume;
	}
}
