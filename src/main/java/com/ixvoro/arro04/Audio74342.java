/*
 * Screen that lists one fixed audio playlist with play controls, a seek bar, shuffle and repeat
 * indicators, and per-track context actions. When the playlist is not expandable, it is built
 * directly from resource arrays. Otherwise it comes through the playlist manager service: a load,
 * then an expansion if nothing was loaded, with the results applied by PlaylistManagerReceiver.
 * Playback runs in AudioService, which is bound in onStart and unbound in onStop together with the
 * three receivers. Commands go out as intents using action names from the service, and state comes
 * back as broadcasts. Shuffle and repeat modes live in shared preferences and are pushed to both
 * this screen's playlist and the service's copy.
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

public class Audio74342 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Static, so all instances share it; onCreate asks it whether the action bar shows home-as-up.
	 */
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	PlaylistLoader loader;
	/**
	 * Set in onCreate from the resource arrays, or restored from the bundle while the manager is
	 * busy. It decides whether onRestart resyncs and whether onStop saves the playlist.
	 */
	private boolean playlistExpandable = false;
	private MenuItem refreshMenuItem = null;
	/**
	 * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu shows
	 * the spinner then and clears this flag.
	 */
	private boolean progressPending = false;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved in the bundle so a
	 * recreated screen keeps the same menu.
	 */
	private boolean needRefreshAction = false;
	private CacheSyncTask3 cacheSyncTask;
	private Audio74342$PlaylistManagerReceiver playlistManagerReceiver;
	boolean showingTrackInfo = false;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * List scroll state from onRestoreInstanceState; onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	private TextView timeTotalView;
	TextView timeCurrentView;
	SeekBar seekBar;
	/**
	 * Added to list positions to get playlist indices. Nothing in this class assigns it, so it
	 * stays 0 and positions equal indices.
	 */
	private int listOffset;
	private boolean retainingInstance = false;
	/**
	 * These flags gate the context menu entries and the share action; each one is checked both
	 * when the menu is built and when an entry is chosen.
	 */
	private boolean alarmEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkVisible = false;
	boolean cacheBound;
	private Toast toast = null;
	/**
	 * Read again from podcast preferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private static boolean autoResume = true;
	/**
	 * -1 means not resolved yet; onCreate resolves it once.
	 */
	int themeId = -1;
	private ImageView backgroundImage;
	private ImageButton playButton, pauseButton;	
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. Non-null means a fetch is pending; it is saved in the
	 * bundle so onCreate can restore the dialog with a zero age limit.
	 */
	AudioItem trackInfoItem;
	AudioService audioService;
	AudioCacheService audioCacheService;
	private Audio74342$SetRingtoneReceiver setRingtoneReceiver;
	private Audio74342$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Makes the current time label blink while playback is paused.
	 */
	MediaControls blinkTimer = new MediaControls(new ActivityBlinkTask(this));
	private TextView trackTitleView;
	/**
	 * serviceBound means connected, while bindRequested means bindService was already called.
	 * Checking both keeps onStart from binding twice before the connection arrives, and onStop
	 * clears both when it unbinds.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Created on the UI thread, so the tasks posted from the dialog code run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * When true, the next refreshList with a playlist and a service starts track 0 and clears the
	 * flag. onCreate sets it false.
	 */
	boolean autoPlayPending;
	/**
	 * updateSeekBar posts this one second ahead while the service is playing.
	 */
	Runnable progressUpdater = new ActivityProgressTask(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play and pause are sent to the service whichever playlist it holds. Previous and next go to
	 * the service only when it plays this playlist; otherwise only this screen's cursor moves and
	 * the list redraws. The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
		} else {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over before the play intent, so the service plays
					// this list even if it held another one. With no playlist, the index extra is
					// 0.
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", 
							(playlist != null ? playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingThisPlaylist is true only when a service is bound, so audioService is
				// not null in this branch.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL is treated as shuffle on, so a tap always
				// switches between the two.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the list position and the group id picks the action; for example, group 3
		// on row 2 sets track 2 as the alarm sound.
		int itemId = item.getItemId();
		boolean handled;
		// An id of -1 carries no row, so the framework handles it.
		if (itemId != -1) {
			int position = listOffset + itemId;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// An item with neither a title nor a URI gives an empty string, so the
							// message falls back to the listening-to text with the screen title.
							String message = buildNowPlayingText(selectedItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// The result of isLiveStream is not used; the progress dialog fetches the info
						// and branches on it again.
						selectedItem.getTrackType().isLiveStream();
						// Only stores the item and opens the progress dialog; onPrepareDialog
						// starts the fetch for id 3.
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					// Only cacheable, non-live items are downloaded. A bound cache service is
					// called directly; otherwise a DOWNLOAD intent starts it, with AUTOPLAY set to
					// true here and false in the next case.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, true);
							break;
						}
						Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", selectedItem.getUri());
						intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.getUri(), false, false);
							break;
						}
						Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", selectedItem.getUri());
						intent.putExtra("com.ixvoro.arro04.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// Cancelling needs a bound cache service; without one, nothing happens.
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16:
				// Pause and stop apply only when the service holds this playlist and this row is
				// its current track, so another playlist is never paused from here.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.updatePlaylist();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					// When the row is the service's current track, playback seeks to 0 and the
					// cached progress is reset. For any other row only the cached progress is
					// reset, which needs a bound cache service. The list redraws only if one of
					// these happened.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							// A bound cache service deletes the cached copy directly; otherwise a
							// DELETE intent starts the service to do it.
							audioCacheService.deleteItem(selectedItem.getUri());
							break;
						}
						Intent intent = new Intent("com.ixvoro.arro04.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.ixvoro.arro04.extra.FROM_URI", selectedItem.getUri());
						startService(intent);
					}
				}
				break;
			default:
				// Unknown groups return here without passing through the handled assignment below.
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
		// Order matters here. Controls are inflated and wired first, then the theme, the context
		// menu and the background are set up. Saved state is restored before the playlist is
		// requested, and that state feeds the age limit passed to loadPlaylist.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) controlsView.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// If ColorParser rejects the color, the exception is swallowed and the
						// layout's own text color stays.
						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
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
		View clickableBox = findViewById(R.id.indicator_shuffle_box);
		if (clickableBox != null) {
			clickableBox.setOnClickListener(this);
		}
		clickableBox = findViewById(R.id.indicator_repeat_box);
		if (clickableBox != null) {
			clickableBox.setOnClickListener(this);
		}
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio74342_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// ARGB color with alpha 0x7f, so the gray layer is about half transparent over the
			// background image.
			frostingView.setBackgroundColor(0x7f333333);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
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
				// Shows the saved title straight away, before the service connects and sends
				// anything.
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent. Expandability
		// is recomputed only on a fresh start, because the bundle already holds it, and the
		// spinner is shown if an expansion is running.
		boolean managerBusy = Audio74342_PlaylistManager.isLoadingOrExpanding(this);
		if (managerBusy) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio74342_track_types, 
						R.array.Audio74342_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio74342_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio74342_track_types, 
					R.array.Audio74342_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age limit is one day. A value of 0 is passed instead when a track-info dialog
				// is being restored.
				long ageLimit = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo) {
					ageLimit = 0;
				}
				// The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
				// the receiver start an expansion.
				loadPlaylist(ageLimit);
			} else {
				// A playlist that is not expandable is built here, right away, from the resource
				// arrays with the stored modes, so no manager broadcast is involved.
				Playlist builtPlaylist = new PlaylistBuilder(this)
						.setName("Audio74342/playlist_478678_503402_74342")
						.setTracks(this, R.array.Audio74342_track_files, 
								R.array.Audio74342_track_titles, R.array.Audio74342_track_descriptions,
								R.array.Audio74342_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName())
						.build();
				playlist = builtPlaylist;
				refreshList(listView);
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, layout);
		AppUtil.initialize(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stays -1 when no default display is returned.
			lastRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Entries use the bare list position as their item id, and onContextItemSelected adds
		// listOffset again when one is chosen.
		int offsetPosition = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(offsetPosition)) {
			AudioItem item = playlist.getItem(offsetPosition);
			if (item != null) {
				String title = item.getTitle();
				menu.setHeaderTitle(title);
				// The track info entry appears only when the index resolves to an item.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony device; notification, alarm and share
			// depend only on their flags.
			if (ringtoneEnabled && hasTelephony()) {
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
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Id 0 is the about box, 3 is the progress dialog shown while info is fetched, and 2 is
		// the track info view that onPrepareDialog fills.
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ActivityDialogCancelListener(this));
			dialog = progressDialog;
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ActivityClickListener(this))
					.setOnCancelListener(new ActivityCancelListener(this));
			dialog = trackInfoBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
		if (shareMenuEnabled) {
			MenuItem shareItem = optionsMenu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so later track changes
					// are not reflected in the provider.
					Intent intent = buildShareIntent();
					provider.setShareIntent(intent);
				}
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, optionsMenu);
		// The refresh item is kept in a field for the spinner. A spinner requested before the menu
		// existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = optionsMenu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(optionsMenu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// A running info fetch is cancelled and its reference dropped when the screen is
		// destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		int offsetPosition = position + listOffset;
		// The offset position is checked to be non-negative before playTrack is called.
		if (offsetPosition >= 0) {
			playTrack(offsetPosition);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// rc stays false for the shuffle entries and for unknown items, so ActionBarHelper and the
		// superclass still get them. The method returns true if any of the three handled the item.
		boolean rc = false;
		int id = item.getItemId();
		if (id == R.id.refresh) {
			this.savePreferences();
			this.expandPlaylist();
			rc = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			rc = true;
		} else if (id == R.id.share) {
			Intent intent = buildShareIntent();
			startActivity(intent);
			rc = true;
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				rc = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				rc = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				rc = true;
			}
		} else if (id == R.id.goto_current_track) {
			if (playlist != null) {
			if (audioService != null && playlist.getCurrentIndex() != -1) {
				// Converts the playlist index back to a list position by subtracting listOffset.
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				return true;
			}
			}
			Toast.makeText(this, R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			rc = true;
		}
		if (!rc && !ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Saves the scroll position and the playlist cursor every time the screen leaves the
		// foreground.
		this.savePreferences();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section (artist, album, year, shoutcast, description) hides its heading,
		// divider and text together when its value is null or empty. The title alone falls back to
		// a placeholder.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted instead of run now, so ScrollRunnable2 acts after the
							// dialog's current update.
							scrollView.post(new ScrollRunnable2(this, scrollView));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// For live streams the info is fetched from the URI unless that URI equals
				// lastFailedUrl. In that case an empty result is shown right away.
				if (item.getTrackType().isLiveStream()) {
					boolean isNewUrl = false;
					String source = item.getUri();
					if (source != null && !source.equals(lastFailedUrl)) {
						isNewUrl = true;
					}
					if (isNewUrl) {
						trackInfoItem = item;
						ActivityItemCallback playbackCallback = new ActivityItemCallback(this, item);
						MetadataTask infoTask = new MetadataTask(playbackCallback);
						trackInfoTask = infoTask;
						infoTask.execute(new String[] { item.getUri() });
					} else {
						PlaybackResult result = PlaybackResult.empty();
						showTrackInfo(item, result);
					}
				} else {
					trackInfoItem = item;
					ActivityLoadCallback loadCallback = new ActivityLoadCallback(this, item);
					// Asset items are opened through an AssetFileDescriptor, with the playlist
					// folder as a prefix. For example, folder "music" and URI "a.mp3" open
					// "music/a.mp3".
					if (item.isAsset()) {
						MetadataLoader mediaLoader = new MetadataLoader(loadCallback);
						trackInfoTask = mediaLoader;
						try {
							String source = item.getUri();
							// The playlist is null while it reloads after a configuration change.
							String sourceDir = (playlist != null) ? playlist.getFolder() : null;
							if (sourceDir != null && !"".equals(sourceDir)) {
								source = sourceDir + "/" + source;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(source);
							mediaLoader.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ActivityLoadTask(this, item));
							}
						}
					} else {
						// Other tracks that are not live are resolved from their URI by
						// LocalMetadataTask.
						LocalMetadataTask resolver = new LocalMetadataTask(loadCallback);
						trackInfoTask = resolver;
						resolver.execute(new String[] { item.getUri() } );
					}
				}
			} else {
				if (handler != null) {
					// With no pending item, ActivityToastTask is posted instead of starting a
					// fetch.
					handler.post(new ActivityToastTask(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu) {
		MenuItem shuffleMenuItem = optionsMenu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int id = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem targetItem = shuffleMenu.findItem(id);
				if (targetItem != null) {
					targetItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = optionsMenu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			int id;
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem targetItem = repeatMenu.findItem(id);
				if (targetItem != null) {
					targetItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(optionsMenu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the stopped state, the screen resyncs with the manager's last status. EXPANDED
		// expands again, SAVED reloads with a one-day age limit, and other statuses change
		// nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio74342_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			// Applied only once, because it is cleared afterwards.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set on each configuration change and cleared in onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the info dialog is showing; otherwise the
		// last value is saved as it stands.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBarHelper.updateTheme(getSupportActionBar(), themeId);
		streamType = PodcastPreferences.getPlayerType(this);
		// Skips when already bound or when a bind is pending, so there is only one connection per
		// start.
		if (serviceBound || bindRequested) {
		} else {
			bindRequested = true;
			Intent intent = new Intent("com.ixvoro.arro04.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ixvoro.arro04.broadcast.STATE_CHANGED");
			filter.addAction("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixvoro.arro04.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixvoro.arro04.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixvoro.arro04.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio74342$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixvoro.arro04.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio74342$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio74342$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the seek bar up to date right away, before any broadcast arrives.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Saving is skipped while the manager is already saving or expanding.
			boolean savingOrExpanding = Audio74342_PlaylistManager.isSavingOrExpanding(this);
			if (!savingOrExpanding) {
				this.savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whether the connection arrived or only the request was made.
		if (this.serviceBound || bindRequested) {
			unbindService(this.serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views are dropped so they are looked up again. A null trackTitleView also makes
		// updateSeekBar rewrite the title on the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	
	/**
	 * Builds the share text for an item. For example, title "Song" with artist "A" and year "Y"
	 * gives "Song (A, Y)". Links get their URI appended.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.getTitle();
			if (title == null || title.length() == 0) {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					// A title-less item shares its raw URI, without the artist, album or year
					// details.
					title = item.getUri();
				} else {
					title = "";
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the fields present go in the brackets, each separated by a comma. For
				// example, album "B" and year "Y" with no artist give "Song (B, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.shouldShareUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.getUri();
				}
			}
		}
		// Empty stays empty, so callers can detect that there was nothing to share.
		return title.length() > 0 ? getString(R.string.listening_to, title) : title;
	}
	

	private Intent buildShareIntent() {
		String message = "";
		// The service's now-playing text is preferred, then this playlist's current item, and
		// finally the screen title.
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			// The no-track placeholder is never shared as a title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (message.length() > 0) {
					message = message + " ";
				}
				message = message + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			message = buildNowPlayingText(item);
		}
		if (message.length() == 0) {
			String title = ActionBarHelper.getTitle(this, themeId);
			message = getString(R.string.listening_to, title);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}
	
	/**
	 * Compares playlist ids, so another object for this playlist also counts as playing it.
	 */
	boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			if (!(playlist.matches(audioService.getPlaylist()))) {
			} else {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasTelephony() {
		// Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE gives false.
		boolean rc = true;
		TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (service != null) {
			int type = service.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				rc = false;
			}
		}
		return rc;
	}
	
	private void loadPlaylist(long maxAge) {
		String filename = "Audio74342_playlist.json";
		Intent intent = new Intent("com.ixvoro.arro04.Audio74342.PlaylistManager.action.LOAD", 
				null, this, Audio74342_PlaylistManager.class);
		intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename);
		// The manager receives the maximum age in milliseconds; onCreate passes 0 while an info
		// dialog is being restored.
		intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	void refreshList(ListView listView) {
		if (listView != null) {
			int index = 0;
			// The adapter is created once; later calls only give it the current playlist.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio74342);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the first visible row and its pixel offset written by savePreferences.
				index = prefs.getInt("listIndex", 0);
				int y = prefs.getInt("listTop", 0);
				ListView listView2 = getListView();
				listView2.setSelectionFromTop(index, y);
			}
			if (autoPlayPending && playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.matches(currentPlaylist);
				boolean idle = audioService.isStopped();
				// Reads as stopped || (paused && !samePlaylist). It starts track 0 when the service is
				// stopped, or when it is paused on a different list.
				if (idle || audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	private void savePreferences() {
		// For example, row 5 scrolled 20 pixels up stores listIndex 5 and listTop -20, which
		// setSelectionFromTop uses to restore the list.
		int index = getListView().getFirstVisiblePosition();
		int y = 0;
		View listRow = getListView().getChildAt(0);
		if (listRow != null) {
			y = listRow.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", y);
				if (playlist != null) {
					// The playlist's player state and cursor are stored next to the scroll
					// position.
					PlayerState state = playlist.getPlayerState();
					editor.putString("playerState", state.name());
					index = playlist.getCurrentIndex();
					editor.putInt("currentTrack", index);
				}
				editor.commit();
			}
		}
	}
	
	void updateSeekBar() {
		// Looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only when the service is playing this playlist; otherwise it is
			// disabled and left as it is.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// The title is rewritten only when trackTitleView is null, which is after
					// onStop or playTrack.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position or duration of -1 is shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						// Schedules the progress updater one second later, and only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each call while this playlist plays.
				seekBar.setOnSeekBarChangeListener(new ActivitySeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service plays this playlist, so exactly one of the
		// two buttons is visible whenever both exist.
		boolean showingPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	void stopBlinking() {
		// Needs the time label, because it forces the label visible so blinking cannot leave it
		// hidden.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.startBlinking();
		}
	}
	
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}
	
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	boolean isCached(String uri) {
		// Needs a bound cache service and a nonempty URI; it then checks whether a file exists at
		// the service's path for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	// Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// When the service already holds another object of this same playlist, its position
			// is carried over. Another screen's playlist in the service is not replaced.
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				// If the service already holds this screen's current playlist object, the cursor
				// is not carried over. Otherwise the service's playlist must match the new one, or
				// the method returns without handing it over.
				if (!currentPlaylist.isSameAs(playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int targetTrack = currentPlaylist.getCurrentIndex();
					// The service playlist's cursor is used unless it is -1 or points at a
					// different track from the one playing. Then the playing item is searched for
					// in the new list, first as an item and then by URI. For example, cursor 3
					// with the playing item now at 5 gives 5.
					if (targetTrack == -1
							|| !AudioItem.isSameTrack(currentPlaylist.getItem(targetTrack), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							targetTrack = newPlaylist.indexOf(playingItem);
							if (targetTrack == -1) {
								targetTrack = newPlaylist.indexOfUri(playingItem.getUri());
							}
						} else {
							targetTrack = -1;
						}
					}
					// An index not found in the new list, -1, leaves its cursor unchanged.
					if (newPlaylist.isValidIndex(targetTrack)) {
						newPlaylist.setCurrentIndex(targetTrack);
					}
				}
				// Whenever the service holds a playlist, its player state is copied, even when the
				// cursor is not.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}
	
	void setTrackInfo(AudioItem item, PlaybackResult result) {
		// A non-empty live result adds the song title after a blank line and a block of stream
		// status lines; otherwise only the item title is used.
		if (result != null && result != PlaybackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(result.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.getCurrentListeners()), Integer.valueOf(result.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blank here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	private int lastRotation = -1;
	private ServiceConnection serviceConnection = new ActivityServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new ActivityCacheConnection(this);
	/**
	 * Mirrors the last text passed to setTrackTitle, even when no view was found; the receivers
	 * compare it with the no-track string.
	 */
	String statusText;
	/**
	 * volatile, so a read from any thread sees the latest write.
	 */
	volatile String lastFailedUrl;
	/**
	 * The running info fetch, which onDestroy cancels.
	 */
	InfoTask trackInfoTask;
	
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter at the same position just set as the playlist cursor;
		// null stops here.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item == null) {
			return;
		} else {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				// Auto-resume is turned off before the play intent, for every explicit play from
				// this screen.
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", position);
				startService(intent);
				// Cleared so that updateSeekBar writes the new track's title.
				trackTitleView = null;
				if (serviceBound) {
					updateSeekBar();
				} else {
					bindRequested = true;
					// If the service is not connected yet, the same play intent is used to bind;
					// updateSeekBar then waits for the connection.
					bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		TextView view = timeCurrentView;
		if (view != null) {
			view.setText(text);
		}
	}
	
	void setTrackTitle(String text) {
		// Recorded before the view lookup, so the text survives a missing view and is saved in the
		// bundle.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		TextView view = trackTitleView;
		if (view != null) {
			view.setText(text);
		}
	}
	
	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		TextView view = timeTotalView;
		if (view != null) {
			view.setText(text);
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace the message instead of queuing toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private String getTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_ALARM: 
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION: 
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			// Only the three RingtoneManager types are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	void showTrackInfo(AudioItem audioItem, PlaybackResult result) {
		// Clears the pending state right away, so a recreated screen does not fetch again, and
		// posts PlayTrackTaskB with the result.
		trackInfoTask = null;
		trackInfoItem = null;
		Handler uiHandler = handler;
		if (uiHandler != null) {
			uiHandler.post(new PlayTrackTaskB(this, audioItem, result));
		}
	}
	
	private void setAsRingtone(int position, int type) {
		String diskState = Environment.getExternalStorageState();
		// Without mounted external storage, a toast naming the sound type is shown and nothing is
		// set.
		if (Environment.MEDIA_MOUNTED.equals(diskState)) {
			AudioItem currentItem = null;
			if (playlist != null) {
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (playlist.isValidIndex(position)) {
				currentItem = playlist.getItem(position);
			}
			if (currentItem != null) {
				boolean isLive = currentItem.getTrackType().isLiveStream();
				// Live streams are refused with a message naming the sound type.
				if (isLive) {
					String typeName = getTypeName(type);
					String message = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				boolean isPhone = hasTelephony();
				// Notification and alarm sounds go straight to SetRingtoneService; a ringtone also
				// needs telephony and otherwise shows the Wi-Fi message.
				if (type != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else if (!isPhone) {
					int msg = R.string.unable_to_set_ringtone_on_wifi;
					Toast wifiToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
					if (wifiToast != null) {
						wifiToast.show();
					}
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}
	
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name defaults to SEQUENTIAL; the playlist and the service are consulted
			// only when no preferences object is returned.
			String pModeString = prefs.getString("PLAYLIST_MODE", 
					PlaylistMode.SEQUENTIAL.name());
			playlistMode = PlaylistMode.valueOf(pModeString);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}
		
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// The local list is reshuffled every time shuffle is chosen.
				playlist.shuffle();
			}
		}
		Playlist audioListPlaylist = null;
		if (audioService != null) {
			audioListPlaylist = audioService.getPlaylist();
		}
		if (audioListPlaylist != null) {
			audioListPlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				boolean needsShuffle = true;
				if (playlist != null) {
					// The service's copy is shuffled only if its order differs from the local list
					// after that list was shuffled.
					needsShuffle = !audioListPlaylist.hasSameOrder(playlist);
				}
				if (needsShuffle) {
					audioListPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under the same key getPlaylistMode reads, so the choice outlasts this
				// screen.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateShuffleIndicator(PlaylistMode mode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			switch (mode) {
			case SEQUENTIAL:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String pModeString = prefs.getString("REPEAT_MODE", 
					RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(pModeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
		
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			// Repeat mode is set on the service itself, not on its playlist, as well as on this
			// screen's playlist.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (mode) {
			case OFF:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	final void expandPlaylist() {
		String playlistName = "Audio74342/playlist_478678_503402_74342";
		Context appContext = getApplicationContext();
		Intent intent = new Intent("com.ixvoro.arro04.Audio74342.PlaylistManager.action.EXPAND", 
				null, appContext, Audio74342_PlaylistManager.class);
		// An empty named playlist is registered as the manager's current one. The manager fills it
		// from the arrays, saves it, and reports back with PLAYLIST_EXPANDED. This local variable
		// hides the field.
		Playlist playlist = new PlaylistBuilder(this).setName(playlistName)
				.setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode()).setOwnerClassName(getClass().getName())
				.build();
		if (playlist != null) {
			Audio74342_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio74342_track_files);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio74342_track_titles);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74342_track_descriptions);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio74342_track_types);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", "Audio74342_playlist.json");
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, 
					Toast.LENGTH_LONG).show();
			// If no playlist could be built, the list is refreshed with the existing one.
			refreshList(getListView());
		}
	}
	
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			// Before the menu exists, the request is remembered and shown by onCreateOptionsMenu.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared even without a menu item, so a later menu creation does not show a stale
		// spinner.
		progressPending = false;
	}
	
	/**
	 * Null until a build, load or expansion supplies a playlist.
	 */
	Playlist playlist;
	
	void savePlaylist() {
		String filename = "Audio74342_playlist.json";
		Intent intent = new Intent("com.ixvoro.arro04.Audio74342.PlaylistManager.action.SAVE",
				null, this, Audio74342_PlaylistManager.class);
		intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename);
		// The playlist goes to the manager through its static setter rather than in the intent.
		Audio74342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * True for any non-null URL other than the last one whose fetch failed.
	 */
	boolean differsFromFailedUrl(String url) {
		boolean rc = false;
		// For example, null or a URL equal to lastFailedUrl gives false, and any other URL gives
		// true.
		if (url != null && !url.equals(this.lastFailedUrl)) {
			rc = true;
		}
		return rc;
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
		// onPrepareDialog posts the scroll restore after this, so 0 shows the text from its start.
		trackInfoScrollY = 0;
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
