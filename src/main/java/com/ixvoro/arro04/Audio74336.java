/*
 * Shows one fixed playlist of audio tracks as a list with player controls, and forwards user
 * actions to a bound audio service, a playlist manager service, a ringtone service and an audio
 * cache service. In onStart the activity binds to the audio service and registers receivers for
 * the services' broadcasts, and onStop unbinds and unregisters them; each broadcast is turned into
 * updates of the seek bar, time labels, title, play/pause buttons and list rows. The playlist is
 * either built straight from resource arrays or, when it is expandable, loaded or expanded by the
 * playlist manager, which passes it back through its static current playlist before broadcasting.
 * Shuffle and repeat modes are persisted in a named preferences file that every mode getter reads
 * first. The list scroll position goes to the activity preferences, and track-info dialog state
 * goes to the instance-state bundle.
 */
package com.ixvoro.arro04;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

/**
 * Implements View.OnClickListener so that a single onClick can dispatch every control button by
 * its view id.
 */
public class Audio74336 extends SherlockListActivity implements View.OnClickListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio74336 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns audio service broadcasts into control updates. It is registered in onStart for the
	 * state, position, now-playing text, track and error actions.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		private final Audio74336 activity;

		/**
		 * Creates a new broadcast receiver.
		 * 
		 * @param activity
		 *            The activity to control.
		 */
		public AudioServiceReceiver(Audio74336 activity) {

			super();

			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Every action is ignored unless the service is playing a playlist that matches this
			// activity's playlist, so playback started from another screen never changes these
			// controls.
			if (activity.isPlayingPlaylist()) {

				if ("com.ixvoro.arro04.broadcast.STATE_CHANGED".equals(action)) {

					String stateName = intent.getStringExtra("com.ixvoro.arro04.extra.STATE");
					intent.getIntExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);

					// Enum.valueOf throws NullPointerException when the state extra is missing and
					// IllegalArgumentException for a name that is not a PlayerState constant.
					switch (PlayerState.valueOf(stateName)) {

					// A new track is starting: the title is taken from the service, the pause
					// button is shown, any blinking of the time label is stopped and the position
					// resets to 0:00.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.blinkTimer != null
								&& activity.currentTimeView != null) {
							activity.blinkTimer.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");

						break;

					// onStop sets seekBar to null, so it is looked up again here before the bar is
					// reset to zero.
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity
									.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.blinkTimer != null
								&& activity.currentTimeView != null) {
							activity.blinkTimer.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// A real track title is blanked, but a title that already holds the
						// no_track string is left showing.
						if (activity.statusText != null
								&& !activity.statusText
										.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}

						break;

					// updateSeekBar reads the duration and position from the service and schedules
					// progressUpdater, so the bar starts moving again.
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.blinkTimer != null
								&& activity.currentTimeView != null) {
							activity.blinkTimer.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					// Only a pause starts the blink. The other three states stop it and force
					// currentTimeView visible, so the label cannot stay hidden mid-blink.
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.blinkTimer != null) {
							activity.blinkTimer.startBlinking();
						}

						break;

					default:
						break;
					}

					// Update the list in case the Active indicator changed.

					BaseAdapter adapter = (BaseAdapter) activity
							.getListAdapter();
					// The list is redrawn after every state broadcast, whatever the state was.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				else if ("com.ixvoro.arro04.broadcast.POSITION_CHANGED".equals(action)) {

					// The progress and the text label come from the same extra, which defaults to
					// 0. Nothing happens while seekBar is null, for example between onStop and the
					// next updateSeekBar.
					if (activity.seekBar != null) {
						int position = intent.getIntExtra(
								"com.ixvoro.arro04.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTime(TimeFormatter.format(position));
					}
				}

				else if ("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {

					String text = intent.getStringExtra(
							"com.ixvoro.arro04.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes the no_track string. Non-empty text is blanked
					// when the service is stopped and the title shown is not already the no_track
					// string.
					if (text == null || text.length() == 0) {
						text = activity.getString(R.string.no_track);
					} else {
						if (activity.audioService != null
								&& activity.audioService.getPlayerState() == PlayerState.Stopped
								&& activity.statusText != null
								&& !activity.statusText
										.equals(activity.getString(R.string.no_track))) {
							text = "";
						}
					}
					activity.setTrackTitle(text);
				}

				else if ("com.ixvoro.arro04.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes.
				}

				else if ("com.ixvoro.arro04.broadcast.ERROR".equals(action)) {

					String errorMessage = intent.getStringExtra(
							"com.ixvoro.arro04.extra.ERROR_MESSAGE");
					// A broadcast without a message keeps the current title.
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles results from Audio74336_PlaylistManager. The playlist itself is not read from the
	 * intent but from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		final Audio74336 activity;

		/**
		 * Initializes a new instance of the
		 * PlaylistManagerReceiver class.
		 * 
		 * @param activity
		 *            The Audio74336 activity to control.
		 */
		public PlaylistManagerReceiver(Audio74336 activity) {

			super();

			this.activity = activity;
		}

		/**
		 * Makes sure the specified playlist is applied to the audio service's
		 * current playlist (if it has one). If the audio service's playlist is
		 * not the old activity playlist, the new playlist is only used when
		 * the service's playlist matches it.
		 * 
		 * @param newPlaylist
		 *            The new playlist.
		 */
		private void applyPlaylist(Playlist newPlaylist) {

			// Without a service or a new playlist the service is left untouched. When the service
			// has no playlist of its own, the new playlist is handed over directly with no index
			// or state copied.
			if (activity.audioService != null && newPlaylist != null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.checkState();
					// This branch runs when the service holds some other playlist. If that
					// playlist does not match the new one, the method returns without touching the
					// service; otherwise the service's position is carried over.
					if (!servicePlaylist.isSameAs(activity.playlist)) {
						if (!servicePlaylist.matches(newPlaylist)) {
							return;
						} else {
							// The service's own current index is kept only while it still points
							// at the item the service is playing. Otherwise the playing item is
							// looked up in the new playlist, first as an object and then by URI.
							// For example, if the service index is 3 but the playing item sits at
							// position 5 of the new playlist, the new current index becomes 5.
							int previousIndex = servicePlaylist.getCurrentIndex();
							if (previousIndex == -1
									|| !AudioItem.isSameTrack(
											servicePlaylist
													.getItem(previousIndex),
											activity.audioService
													.getCurrentItem())) {
								AudioItem item = activity.audioService
										.getCurrentItem();
								if (item != null) {
									previousIndex = newPlaylist.indexOf(item);
									if (previousIndex == -1) {
										previousIndex = newPlaylist
												.indexOfUri(item.getUri());
									}
								} else {
									previousIndex = -1;
								}
							}
							// When isValidIndex rejects the found index, the new playlist keeps
							// its own current index.
							if (newPlaylist.isValidIndex(previousIndex)) {
								newPlaylist.setCurrentIndex(previousIndex);
							}
						}
					}
					// The new playlist takes the service's player state, so a paused service stays
					// paused on the replacement playlist.
					newPlaylist.setPlayerState(activity.audioService.getPlayerState());
				}

				activity.audioService.setPlaylist(newPlaylist);
				activity.audioService.updatePlaylist();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// updateService is computed before activity.playlist is replaced, so it reflects
				// whether the service had no playlist or was on the playlist this activity held
				// before the load. Moving this below the assignment would compare the service
				// against the new playlist instead.
				boolean updateService = activity.audioService != null
						&& (activity.audioService.getPlaylist() == null || activity.audioService
								.getPlaylist().matches(activity.playlist));

				// The modes are read before the playlist is replaced. When preferences are
				// unavailable, the getters fall back to the old playlist's modes, which the loaded
				// playlist then inherits.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity
						.getShuffleMode();

				Playlist newPlaylist = Audio74336_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);

					// applyPlaylist runs before the adapter update, so the list is drawn with any
					// current index carried over from the service.
					applyPlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// Only the loaded path saves at once. The expanded path relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
					activity.savePlaylist();

					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}

					// If the service is already paused on this playlist, no state broadcast may
					// arrive to start the blink, so it is started here.
					activity.updateSeekBar();
					if (activity.audioService != null
							&& activity.isPlayingPlaylist()
							&& activity.audioService.getPlayerState() == PlayerState.Paused) {
						if (activity.blinkTimer != null) {
							activity.blinkTimer.startBlinking();
						}
					}
				}
			}

			else if ("com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// The load produced no playlist, so it falls back to a full expansion from the
				// resource arrays, which ends in PLAYLIST_EXPANDED or an ERROR broadcast.
				activity.expandPlaylist();
			}

			else if ("com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Computed before activity.playlist is replaced, for the same reason as in the
				// loaded branch.
				boolean updateService = activity.audioService != null
						&& (activity.audioService.getPlaylist() == null || activity.audioService
								.getPlaylist().matches(activity.playlist));

				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity
						.getShuffleMode();

				Playlist newPlaylist = Audio74336_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);

					applyPlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.updatePlaylist();
					}
				}

				// Runs even when the manager has no playlist, so the spinner that expandPlaylist
				// started always ends on this broadcast.
				activity.hideRefreshProgress();
			}

			else if ("com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after the playlist is saved.
			}

			else if ("com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.ERROR".equals(action)) {

				// An error without a status extra is ignored. A status name that is not a
				// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
				String statusName = intent.getStringExtra(
						"com.ixvoro.arro04.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(
							statusName);
					switch (status) {

					// Only a failed expansion needs a response: it stops the refresh spinner that
					// would otherwise keep spinning.
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();

						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		final Audio74336 activity;

		/**
		 * Creates a new broadcast receiver.
		 * 
		 * @param activity
		 *            The Audio74336 activity to control.
		 */
		public SetRingtoneReceiver(Audio74336 activity) {

			super();

			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
		}
	}

	static boolean autoResume = true;
	/**
	 * Shared by all instances. onCreate asks it whether the action bar should show home-as-up for
	 * the classic style.
	 */
	private static HomeAsUpHelper themeHelper = new HomeAsUpHelper();
	AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LoadTask loadTask;
	/**
	 * -1 means the theme has not been resolved yet. onCreate resolves it once and keeps it for the
	 * action bar and the share fallback title.
	 */
	int themeIndex = -1;
	/**
	 * Added to a list row position to get a playlist index, and subtracted again when scrolling to
	 * a playlist index. For example, with 0 here, row 4 is track 4.
	 */
	private int listOffset;

	private View trackInfoView;
	/**
	 * Cleared by the OK and cancel listeners of dialog 2 and saved across recreation. When it is
	 * set, onCreate loads the saved playlist with an allowed age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Decides whether onStop saves the playlist through the manager and whether onRestart reloads
	 * it. It is also saved in the instance state so a recreated activity keeps the answer.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState only while the
	 * dialog is showing, and restored in onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * The trackInfo strings are filled by postTrackInfo, shown by onPrepareDialog for dialog 2 and
	 * carried through the instance-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The track whose info was requested. It is set before dialog 3 and cleared once a result is
	 * posted or the request is cancelled, and it is parceled so a recreated activity still sees
	 * the pending request.
	 */
	AudioItem trackInfoItem;
	InfoTask infoTask;
	/**
	 * Volatile so that a value written off the UI thread is seen by onPrepareDialog. A live stream
	 * whose URI equals it is shown without a metadata fetch.
	 */
	volatile String lastFailedUrl;

	/**
	 * When set, the next updateListAdapter that finds both a playlist and a service plays track 0
	 * and then clears the flag.
	 */
	boolean autoPlayPending;

	/**
	 * Null until it is built from resources or delivered by the playlist manager. The manager
	 * receiver replaces it wholesale.
	 */
	Playlist playlist;

	PlaylistLoader playlistLoader;

	/**
	 * Context menu group ids: onContextItemSelected switches on the group id, while the item id
	 * carries the list row.
	 */
	private final static int CONTEXT_MENU_RINGTONE = 0x1;
	private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 0x2;
	private final static int CONTEXT_MENU_ALARM_SOUND = 0x3;
	private final static int CONTEXT_MENU_SHARE = 0x4;
	private final static int CONTEXT_MENU_TRACK_INFO = 0x6;

	private final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 0xb;
	private final static int CONTEXT_MENU_DOWNLOAD = 0xc;
	private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 0xd;
	private final static int CONTEXT_MENU_PLAY = 0xe;
	private final static int CONTEXT_MENU_JUMP_TO = 0xf;
	private final static int CONTEXT_MENU_PAUSE = 0x10;
	private final static int CONTEXT_MENU_STOP = 0x11;
	private final static int CONTEXT_MENU_RESET_POSITION = 0x12;
	private final static int CONTEXT_MENU_DELETE = 0x13;

	/**
	 * These views are looked up lazily. onStop clears seekBar and trackTitleView so they are found
	 * again after a restart.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle, even when no title view exists. It is compared with
	 * the no_track string and saved across recreation.
	 */
	String statusText;

	AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	boolean cacheBound;
	/**
	 * Together with bindRequested, it keeps onStart from binding twice and tells onStop whether
	 * unbindService is needed.
	 */
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before any connection exists, so onStop still unbinds
	 * a binding that has not connected yet.
	 */
	private boolean bindRequested = false;

	/**
	 * These flags decide which context menu items are added, and they are checked again when an
	 * item is chosen.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	boolean blinkVisible = false;

	/**
	 * Created with the activity, so the Runnables posted to it by the track-info methods run on
	 * the thread that created it.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The same connection object is used for every bindService call and for unbindService in
	 * onStop.
	 */
	private ServiceConnection serviceConnection = new AudioServiceConnection3(
			this);

	private ServiceConnection cacheConnection = new CacheServiceConnection4(this);

	/**
	 * Started when the player pauses and stopped on preparing, stopped and playing.
	 */
	MediaControls blinkTimer = new MediaControls(
			new MediaControlsCallback(this));

	/**
	 * Posted on the seek bar one second after updateSeekBar whenever the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdater2(this);

	/**
	 * Null until the options menu is created, and also while the refresh item is removed from the
	 * menu.
	 */
	private MenuItem refreshItem;

	/**
	 * Creates the share text for the specified track.
	 * 
	 * @param currentTrack
	 *            The track the text describes.
	 * @return The share text for the track.
	 */
	private String getShareText(AudioItem currentTrack) {

		// The text starts empty, so a null track yields an empty result that callers replace with
		// a generic message.
		String text = "";

		// Build the track title.

		if (currentTrack != null) {

			text = currentTrack.getTitle();
			// Without a title, the URI stands in for it, and artist, album, year and the share URI
			// are all skipped on this path.
			if (text == null || text.length() <= 0) {
				String s = currentTrack.getUri();
				if (s != null && s.length() > 0) {
					text = currentTrack.getUri();
				} else {
					text = "";
				}
			} else {
				String artist = currentTrack.getArtist();
				String album = currentTrack.getAlbum();
				String year = currentTrack.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only the parts that are present are joined inside the parentheses. For example,
				// title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String more = text + " (";
					if (hasArtist) {
						more += artist;
						if (hasAlbum) {
							more += ", " + album;
						}
						if (hasYear) {
							more += ", " + year;
						}
					} else if (hasAlbum) {
						more += album;
						if (hasYear) {
							more += ", " + year;
						}
					} else if (hasYear) {
						more += year;
					}
					more += ")";

					text = more;
				}

				// The URI follows the title after a single space, for example "Song (A, 1999) "
				// followed by the URI.
				if (currentTrack.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentTrack.getUri();
				}
			}
		}

		// Create a message with the title. An empty title stays empty so callers fall back to
		// the station name.

		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Directly sets a sound from a playlist as a type of sound.
	 * 
	 * @param index
	 *            The index of the track in the playlist to set as a sound.
	 * @param type
	 *            The type of sound to set.
	 */
	private void setAsSound(int index, int type) {

		// Each check in turn shows its own long toast on failure: external storage must be
		// mounted, a playlist must exist, the index must be valid and the track must not be a live
		// stream.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				}
				if (track != null) {
					// getSoundTypeName supplies the sound name for the message. It throws for any
					// type other than ringtone, notification or alarm, and only those three reach
					// this method.
					if (track.getTrackType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Without phone service only the ringtone is refused; notification and
						// alarm sounds can still be set.
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The track, the playlist folder and the sound type are handed to
							// SetRingtoneService, which does the work outside the activity.
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.ixvoro.arro04.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra(
									"com.ixvoro.arro04.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.ixvoro.arro04.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts loading the default playlist from saved playlists if recent enough
	 * or from built-in files if none or too old.
	 * 
	 * @param allowedPlaylistAge
	 *            The maximum age of a saved playlist in order to use it, in
	 *            milliseconds.
	 */
	private void loadPlaylist(long allowedPlaylistAge) {

		// The manager is asked to read the saved playlist file if it is not older than the allowed
		// age. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that follow.
		Intent intent = new Intent("com.ixvoro.arro04.Audio74336.PlaylistManager.action.LOAD", null,
				this, Audio74336_PlaylistManager.class);
		intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME",
				"Audio74336_playlist.json");
		intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS",
				allowedPlaylistAge);
		startService(intent);
	}

	/**
	 * Updates the adapter for the list of music tracks to reflect the current
	 * playlist.
	 */
	private void updateListAdapter(ListView listView) {

		if (listView != null) {
			// The adapter is created once. Later calls give the existing adapter the new playlist,
			// so the list keeps its adapter object.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio74336));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to the last scrolled position.

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the row and pixel offset written by savePlayerState. Both default to 0,
				// which shows the top of the list on a first run.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// The flag stays set until both a playlist and a service exist, so a call made before
			// the service connects leaves the auto-play for a later call.
			if (autoPlayPending) {
				if (playlist != null && audioService != null) {

					// Play the first track after expanding the playlist.

					boolean playingPlaylist = playlist
							.matches(audioService.getPlaylist());
					// Playback starts only when the service is stopped, or paused on some other
					// playlist. A service paused on this playlist is left to be resumed by the
					// user.
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playingPlaylist))
						{
						playTrack(0);
					}

					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * requestedSound must not be null, because its title and description are read on every path.
	 */
	void postTrackInfo(AudioItem requestedSound,
			PlaybackResult response) {

		// The empty result is compared by identity with PlaybackResult.empty(), so only that
		// instance counts as having no metadata.
		if (response != null && response != PlaybackResult.empty()) {

			String lineSeparator = System.getProperty("line.separator");
			StringBuilder titleBuilder = new StringBuilder();
			// With a song title the text becomes the track title, a blank line and the song title,
			// for example "Station", an empty line, then "Song".
			if (response.getSongTitle().length() > 0) {
				titleBuilder.append(requestedSound.getTitle()).append(lineSeparator)
						.append(lineSeparator).append(response.getSongTitle());
			} else {
				titleBuilder.append(requestedSound.getTitle());
			}
			trackInfoTitle = titleBuilder.toString();

			StringBuilder shoutcastBuilder = new StringBuilder();
			// The status line reads online for any non-zero status and offline for 0, followed by
			// one line each for listeners, peak, maximum and bitrate.
			shoutcastBuilder.append(
					response.getStatus() != 0 ? getString(
							R.string.metadata_status_online) : getString(
							R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							response.getCurrentListeners(), response.getUniqueListeners()))
					.append(lineSeparator).append(
							getString(R.string.metadata_peak_listeners,
									response.getPeakListeners()))
					.append(lineSeparator).append(
							getString(R.string.metadata_max_listeners,
									response.getMaxListeners()))
					.append(lineSeparator).append(
							getString(R.string.metadata_bitrate,
									response.getBitrate()));

			trackInfoShoutcast = shoutcastBuilder.toString();
		} else {
			trackInfoTitle = requestedSound.getTitle();
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections for every item that goes through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = requestedSound.getDescription();
	}

	void showTrackInfo(AudioItem requestedSound,
			PlaybackResult metadata) {

		// Show the track info.
		infoTask = null;
		// Clearing the task and the item first means that a later progress-dialog cancel or
		// instance save sees no pending request.
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new TrackInfoPoster(this,
					requestedSound, metadata));
		}
	}

	/**
	 * Updates the shuffle mode indicator for the specified mode.
	 * 
	 * @param shuffleMode
	 *            The shuffle mode.
	 */
	void updateShuffleIndicator(PlaylistMode shuffleMode) {

		ImageView v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			switch (shuffleMode) {

			case SEQUENTIAL:
				v.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				v.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			// Any mode other than the two named ones shows the off icon.
			default:
				v.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Changes the shuffle mode of the current playlist.
	 * 
	 * @param shuffleMode
	 *            The new shuffle mode for the playlist.
	 * @param toastMessage
	 *            A message to show if the shuffle mode is changed.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode,
			String toastMessage) {

		// Update the shuffle metadata and saved preferences.

		if (playlist != null) {
			// The activity playlist is reshuffled on every switch to SHUFFLE, not only when the
			// mode changes.
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(shuffleMode);
			// The service playlist is reshuffled only when there is no activity playlist or
			// hasSameOrder reports a different order.
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				Playlist parentPlaylist = playlist;
				if (parentPlaylist == null || !servicePlaylist.hasSameOrder(parentPlaylist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Written to the same named preferences file that getShuffleMode reads first, so the
		// choice outlives the playlist. commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Display a message if required.

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the repeat mode indicator for the specified mode.
	 * 
	 * @param repeatMode
	 *            The repeat mode.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {

		ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			switch (repeatMode) {

			case OFF:
				v.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				v.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				v.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;

			default:
				v.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Changes the repeat mode of the audio service's playlist.
	 * 
	 * @param mode
	 *            The repeat mode to set.
	 * @param toastMessage
	 *            The message to display after the mode changes.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {

		// Update the audio service playlist.

		if (audioService != null) {
			// The service's repeat mode is set directly, even when the service is playing a
			// different playlist.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Update the indicator and saved preferences.

		updateRepeatIndicator(mode);
		// Stored under REPEAT_MODE in the file that getRepeatMode reads before any playlist.
		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Display a message.

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the play and pause buttons to show the correct button enabled.
	 * <c>true</c> to show the pause button enabled (in a playing state), or
	 * <c>false</c> to show the play button enabled (not playing).
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// A playing flag is dropped unless the service is playing this playlist, so playback
		// started from another screen still shows the play button here. Exactly one of the two
		// buttons is left visible.
		playing = playing && isPlayingPlaylist();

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

	/**
	 * Checks whether the audio cache holds a file for the specified URI.
	 * 
	 * @param uri
	 *            The URI of the track.
	 * @return <c>true</c> if the cached file exists, <c>false</c> if not.
	 */
	private boolean isCached(String uri) {

		// False when the cache service is not bound or the URI is missing or empty; otherwise it
		// depends on whether the file at the cache path exists.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Determines whether the specified stream URL differs from the last URL
	 * whose metadata fetch failed.
	 * 
	 * @param url
	 *            The URL of a live stream.
	 * @return <c>true</c> if the URL differs from lastFailedUrl, <c>false</c>
	 *         if they are the same.
	 */
	private boolean differsFromFailedUrl(String url) {

		// A null argument gives false. onPrepareDialog passes a track URI here and shows the
		// track info without a fetch when it equals lastFailedUrl.
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Starts playing a track.
	 * 
	 * @param index
	 *            The index of the track in the list to play.
	 */
	void playTrack(int index) {

		if (playlist != null) {
			// The activity playlist moves to the index first, so the service receives a playlist
			// that already points at the chosen track.
			playlist.setCurrentIndex(index);
		}

		// The item is read through the list adapter, so the adapter must already be set. A null
		// item skips everything after the index change.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {

				// Update the audio service playlist.

				audioService.setPlaylist(playlist);
				audioService.updatePlaylist();
				// Auto-resume is turned off before the play request is sent, and the track index
				// travels as an extra on the service's own play action.
				audioService.setAutoResume(false);

				// Ask the service to play the track.

				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", index);
				startService(intent);

				// Clear the track title view so it is looked up again.

				trackTitleView = null;

				// Bind to the music service to keep track of its state.

				if (!serviceBound) {
					// Binding uses the same play intent, and the seek bar is refreshed here only
					// when already bound.
					bindRequested = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Displays a toast with the specified message.
	 * 
	 * @param s
	 *            The message to show.
	 */
	private void showToast(String s) {

		if (s != null && s.length() > 0) {
			// A single Toast is reused, so a quick series of messages replaces the text instead of
			// queueing one toast after another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * Translates a RingtoneManager.TYPE_* constant into a name.
	 * 
	 * @param ringtoneType
	 *            A RingtoneManager.TYPE_* value.
	 * @return The name of the ringtone type.
	 * @throws IllegalArgumentException
	 *             {@code type} does not have a valid value.
	 */
	private String getSoundTypeName(int ringtoneType) {

		String typeName;
		switch (ringtoneType) {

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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	private void setTotalTime(String time) {

		// setTotalTime, setCurrentTime and setTrackTitle find their view on first use and quietly
		// skip the text when the layout has no such view.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	final void setCurrentTime(String time) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Starts the playlist manager to expand the current playlist.
	 */
	final void expandPlaylist() {

		Intent intent = new Intent("com.ixvoro.arro04.Audio74336.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio74336_PlaylistManager.class);
		// A playlist with the same name, modes and owner class but no tracks is published through
		// the static setCurrentPlaylist. The manager then fills it from the resource arrays named
		// in the extras below.
		Playlist emptyPlaylist = new PlaylistBuilder(this).setName(
				"Audio74336/playlist_478678_503402_74336").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(
				getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(
				getClass().getName()).build();
		if (emptyPlaylist != null) {
			Audio74336_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio74336_track_files);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio74336_track_titles);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio74336_track_descriptions);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio74336_track_types);
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME",
					"Audio74336_playlist.json");
			// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED branch
			// of the receiver does not call savePlaylist.
			intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);

			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
			showRefreshProgress();
		} else {
			// If the empty playlist cannot be built, the list is redrawn with whatever playlist
			// the activity already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final void setTrackTitle(String title) {

		// Stored before the view lookup, so the text is kept and saved even when no title view
		// exists.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	final RepeatMode getRepeatMode() {

		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			// valueOf never returns null; it throws IllegalArgumentException when the stored name
			// is not a constant. The playlist, service and OFF fallbacks below are reached only
			// when getSharedPreferences returns null.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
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

	final PlaylistMode getShuffleMode() {

		PlaylistMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.ixvoro.arro04.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			// Same rule as getRepeatMode: a missing key gives SEQUENTIAL, an unknown stored name
			// throws, and the fallbacks apply only without preferences.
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
	 * Saves the state of the list and current song to the activity preferences.
	 */
	private void savePlayerState() {

		// Records the first visible row and the pixel offset of its top. For example, row 12
		// scrolled 30 pixels up saves 12 and -30, which setSelectionFromTop later restores
		// exactly. The offset is 0 when the list has no children.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					String stateName = playlist.getPlayerState().name();
					editor.putString("playerState", stateName);
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Checks whether an audio service exists and is playing the current
	 * playlist.
	 * 
	 * @return <b>true</b> if an audio service exists and is playing our
	 *         playlist. <b>false</b> if not.
	 */
	final boolean isPlayingPlaylist() {

		return audioService != null && playlist != null && playlist.matches(
				audioService.getPlaylist());
	}

	/**
	 * Checks the device to see if the device has phone service.
	 * 
	 * @return <b>true</b> if the device has phone service, or <b>false</b> if
	 *         not. If the service cannot be determined as not having phone
	 *         service, this method returns true.
	 */
	private boolean hasPhoneService() {

		boolean hasPhoneService = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		if (manager != null) {
			// Only PHONE_TYPE_NONE counts as having no phone. Every other type, and a missing
			// TelephonyManager, keeps the result true.
			switch (manager.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				hasPhoneService = false;
				break;
			}
		}

		return hasPhoneService;
	}

	/**
	 * Creates an intent used with ACTION_SEND to share something on the device
	 * as a string.
	 * 
	 * @return An intent to share some text.
	 */
	private Intent createShareIntent() {

		String message = "";

		// The service's now-playing text comes first, with the no_track placeholder excluded. Next
		// comes the current item of the activity playlist, and last a generic message built from
		// the action bar title.
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, title);
			}
			AudioItem currentTrack = audioService.getCurrentItem();
			// The URI is appended even when there is no title text. In that case the message is
			// the bare URI without a leading space.
			if (currentTrack != null && currentTrack.shouldShareUri()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += currentTrack.getUri();
			}

		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = getShareText(playlist.getCurrentItem());
		}

		if (message.length() == 0) {
			message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
		}

		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_TEXT, message);

		return share;
	}

	/**
	 * Replaces the refresh menu item with an indeterminate progress indicator
	 * to indicate that a refresh is in progress.
	 */
	private void showRefreshProgress() {

		if (refreshItem != null) {
			// The menu item may not exist yet because the options menu is created after onCreate.
			// progressWhenReady records the request so that onCreateOptionsMenu can apply it.
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh menu item back to a refresh icon after a refresh was
	 * completed.
	 */
	final void hideRefreshProgress() {

		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Updates controls such as the seek bar to indicate the current playback
	 * progress of the audio service.
	 */
	final void updateSeekBar() {

		// Looked up again on every call, so a bar cleared in onStop or replaced by a new layout is
		// picked up.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int totalTime = audioService.getDuration();
					// The duration sets the bar maximum, so the progress values from the service
					// and from POSITION_CHANGED share the same units.
					seekBar.setMax(totalTime);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					// A position of -1 means the service does not know it, and the bar and label
					// show 0 and 0:00. The duration is treated the same way below.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// The updater runs one second later only while the service is playing.
						// Paused or stopped playback leaves the bar still.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The bar is disabled while the service is absent or playing another playlist, so
				// the user cannot seek someone else's playback from here.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Starts the playlist manager to save the current playlist.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.ixvoro.arro04.Audio74336.PlaylistManager.action.SAVE",
				null, this, Audio74336_PlaylistManager.class);
		intent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME",
				"Audio74336_playlist.json");
		// The manager takes the playlist from its static current playlist, so it must be published
		// before the service is started.
		Audio74336_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// LifecycleHelper sees the back press before the superclass finishes the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Update the audio service playlist.

					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();

					// Ask the service to play the track.

					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", track);
					intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// If the service plays this playlist, the service moves to the previous track.
				// Otherwise only the activity playlist's current index moves, and the rows are
				// redrawn to show the new current track.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode shuffleMode = getShuffleMode();
				// Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS and back
				// to OFF.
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
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean processed = true;

		// onCreateContextMenu stores the list row as the item id. Adding listOffset turns it back
		// into a playlist index, and an id of -1 goes straight to the superclass.
		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1) {
			int trackIndex = listOffset + menuItemIndex;
			int itemID = item.getGroupId();
			switch (itemID) {

			case CONTEXT_MENU_RINGTONE:
				// The option flag is checked again here, so an item whose flag is off has no
				// effect even if it was added.
				if (showRingtoneOption) {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (showNotificationOption) {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_ALARM_SOUND:
				if (showAlarmOption) {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (showShareOption) {
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(trackIndex);
						if (selectedTrack != null) {
							String message = getShareText(selectedTrack);
							// An empty share text is replaced with the generic listening message
							// that carries the action bar title.
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, themeIndex));
							}

							Intent share = new Intent(
									android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT,
									message);
							startActivity(share);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

				break;

			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						track.getTrackType().isLiveStream();
						// Dialog 3 shows a progress indicator, and its onPrepareDialog starts the
						// metadata fetch for trackInfoItem.
						trackInfoItem = track;
						showDialog(3);
					}
				}

				break;

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					// Only cacheable, non-live tracks are downloaded. A bound cache service is
					// called directly; otherwise an intent starts the cache service with an
					// AUTOPLAY extra, which is true for download-and-play.
					if (track != null && track.isCacheable()) {
						if (!track.getTrackType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(track
										.getUri(), false, true);
							} else {
								Intent intent = new Intent(
										"com.ixvoro.arro04.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ixvoro.arro04.extra.FROM_URI",
										track.getUri());
								intent.putExtra(
										"com.ixvoro.arro04.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}

				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null && track.isCacheable()) {
						if (!track.getTrackType().isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(track
										.getUri(), false, false);
							} else {
								Intent intent = new Intent(
										"com.ixvoro.arro04.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ixvoro.arro04.extra.FROM_URI",
										track.getUri());
								intent.putExtra(
										"com.ixvoro.arro04.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}

				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						cacheService.cancelDownload(track.getUri());
					}
				}
				break;

			case CONTEXT_MENU_PLAY:
				playTrack(trackIndex);

				break;

			case CONTEXT_MENU_JUMP_TO:
				playTrack(trackIndex);

				break;

			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing. Any other row is ignored.
				if (audioService != null && playlist != null) {
					Playlist playlistCopy = playlist;
					if (playlistCopy
							.matches(audioService.getPlaylist()) && playlistCopy.isCurrentIndex(
							trackIndex)) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					Playlist playlistCopy = playlist;
					if (playlistCopy
							.matches(audioService.getPlaylist()) && playlistCopy.isCurrentIndex(
							trackIndex)) {
						audioService.updatePlaylist();
						audioService.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_RESET_POSITION:
				boolean updateAdapter = false;
				if (audioService != null && playlist != null) {
					Playlist playlistCopy = playlist;
					// For the current track the service also seeks to 0 and the cached progress is
					// reset. For any other row only the cached progress is reset, which needs a
					// bound cache service.
					if (playlistCopy
							.matches(audioService.getPlaylist()) && playlistCopy.isCurrentIndex(
							trackIndex)) {
						audioService.updatePlaylist();
						audioService
								.setAutoResume(false);

						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(
									trackIndex), 0);
						}
						updateAdapter = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(
								trackIndex), 0);
						updateAdapter = true;
					}

					if (updateAdapter) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent starts the cache service to do it.
						if (cacheService != null) {
							cacheService.deleteItem(track.getUri());
						} else {
							Intent intent = new Intent(
									"com.ixvoro.arro04.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.ixvoro.arro04.extra.FROM_URI",
									track.getUri());
							startService(intent);
						}
					}
				}

				break;

			default:
				processed = super.onContextItemSelected(item);
			}
		} else {
			processed = super.onContextItemSelected(item);
		}

		return processed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Show the music controls.

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, which
			// findViewById relies on below.
			controlsStub.setInflatedId(View.NO_ID);
			View controlView = controlsStub.inflate();
			if (controlView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {

				// Set the text color of the track title.

				TextView titleView = (TextView) controlView
						.findViewById(R.id.track_title);
				if (titleView != null) {
					// If ColorParser rejects the value, the title keeps its default color.
					final String desiredColor = "#bebebe";
					try {
						titleView.setTextColor(ColorParser.parseColor(desiredColor));
					} catch (IllegalArgumentException e) {
						// Keep the default text color.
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}

		// The theme is resolved once and then reused by onStart, the share fallback title and the
		// action bar setup below.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					themeHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();

		// Long-pressing a list row opens the context menu that onCreateContextMenu builds.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.audio74336_background_image);
		}

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// An ARGB value with alpha 0x7F, so the background image shows partly through the
			// overlay.
			int frostingColor = 0x7F333333;
			frostingView.setBackgroundColor(frostingColor);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			// Restores the failed URL, so a live stream that failed before is not fetched again
			// after recreation.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");


			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The saved title is shown again at once, before any service broadcast arrives.
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		// Determine whether we're in the middle of loading/expanding a
		// playlist.

		autoPlayPending = false;

		// A new load starts only when the manager is idle. Otherwise its pending broadcast will
		// deliver the playlist to the receiver registered in onStart.
		if (!Audio74336_PlaylistManager.isLoadingOrExpanding(this)) {

			// Not currently loading/expanding a playlist, so do it now.

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio74336_track_types,
					R.array.Audio74336_track_files);
			// A playlist that cannot be expanded is built synchronously from the four resource
			// arrays and shown at once, without the manager.
			if (!playlistExpandable) {

				// The playlist isn't expandable, so load it now from built-in
				// files.

				playlist = new PlaylistBuilder(this).setName(
						"Audio74336/playlist_478678_503402_74336").setTracks(this,
						R.array.Audio74336_track_files,
						R.array.Audio74336_track_titles,
						R.array.Audio74336_track_descriptions,
						R.array.Audio74336_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(
						getShuffleMode()).setRepeatMode(getRepeatMode()).setOwnerClassName(
						getClass().getName()).build();
				updateListAdapter(listView);
			} else {

				// Load the saved playlist. Any age is accepted while track
				// info is shown or being retrieved.

				needRefresh = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, so a saved playlist older than one day is
				// not accepted. While track info is shown or being fetched, the age passed is 0.
				long allowedAge = (showingTrackInfo || trackInfoItem != null)
						? 0 : (24 * 60 * 60 * 1000);
				loadPlaylist(allowedAge);
			}
		} else {

			// Playlist loading or expanding is in progress.

			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio74336_track_types,
						R.array.Audio74336_track_files);
				// Only a fresh start recomputes these values; after recreation they come from the
				// bundle read above.
				needRefresh = playlistExpandable;
			}

			// Show the refresh progress if an expansion is in progress already.

			if (Audio74336_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}


		// The hardware volume keys change media volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(
				R.id.contentLayout));

		AppUtil.initialize(this);

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Menu item ids hold the row position, not the playlist index, and onContextItemSelected
		// adds listOffset back. Rows outside the playlist get no menu items.
		int trackIndex = info.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					menu.setHeaderTitle(track.getTitle());
					// Track info is offered only when the item exists; otherwise a generic header
					// title is used.
					menu.add(CONTEXT_MENU_TRACK_INFO, info.position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				boolean phoneService = hasPhoneService();
				// The ringtone item also requires phone service, matching the refusal inside
				// setAsSound.
				if (showRingtoneOption && phoneService) {
					menu.add(CONTEXT_MENU_RINGTONE, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (showNotificationOption) {
					menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, info.position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (showAlarmOption) {
					menu.add(CONTEXT_MENU_ALARM_SOUND, info.position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (showShareOption) {
					menu.add(CONTEXT_MENU_SHARE, info.position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {

		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);

			break;

		case 2:
			// The inflated view is kept in trackInfoView, which onPrepareDialog fills each time
			// the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(
					trackInfoView).setPositiveButton(android.R.string.ok,
					new TrackInfoOkListener(this)).setOnCancelListener(
					new TrackInfoCancelListener(this)).create();
			break;

		case 3:
			// An indeterminate progress dialog shown while metadata loads. Cancelling it stops the
			// task through TrackInfoProgressCancelListener.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			String message = getString(R.string.getting_track_info);
			progressDialog.setMessage(message);

			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new TrackInfoProgressCancelListener(this));

			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share provider receives an intent built now, so its text reflects the state at the
		// moment the menu was created.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item stays only for playlists that need refreshing. A spinner request made
		// earlier is applied once the item is found.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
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

		// The info task is cancelled and the service reference dropped after the superclass call,
		// and the background drawables are released so the image can be freed.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();


		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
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
	protected void onListItemClick(ListView l, View v, int position, long id) {

		int trackIndex = listOffset + position;
		// Negative indexes are skipped. With listOffset 0 they cannot occur, because row positions
		// start at 0.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed;

		// Handle item selection

		switch (item.getItemId()) {

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			processed = true;

			break;

		case R.id.refresh:
			// The scroll position is saved first, so updateListAdapter can restore it when the
			// expanded playlist arrives.
			savePlayerState();
			expandPlaylist();
			processed = true;

			break;

		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			processed = true;

			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			// processed stays false, so the item is also offered to ActionBarHelper.handleMenuItem
			// and then to the superclass.
			processed = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			processed = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			} else {
				processed = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			} else {
				processed = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			} else {
				processed = false;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				// Scrolling needs both a service and a current index. Otherwise a toast reports
				// that there is no current track.
				if (audioService != null && playlist.getCurrentIndex() != -1) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					return true;
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			processed = true;

			break;

		default:
			processed = false;
		}

		return processed || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		LifecycleHelper.onPause(this);

		super.onPause();

		// The scroll position and playlist state are written on every pause, so a restart restores
		// the list where it was.
		savePlayerState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleView = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (titleView != null) {
					// An empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(
								R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(
						R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown or hidden together, depending
				// on whether its string is non-empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(
						R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
						R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The restore is posted so that it runs after layout, when the
							// description has a height that can be scrolled.
							scrollView.post(new ScrollViewRestorer(this,
									scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}

		else if (id == 3) {
			AudioItem requestedSound = trackInfoItem;
			if (requestedSound != null) {
				if (requestedSound.getTrackType().isLiveStream()) {
					// A live stream is fetched only when its URI differs from the last failed one.
					// A repeat of a failed URL shows the info with the empty result at once,
					// skipping the fetch.
					if (differsFromFailedUrl(requestedSound.getUri())) {
						trackInfoItem = requestedSound;

						PlaybackCallback2 callback = new PlaybackCallback2(this,
								requestedSound);
						MetadataTask task = new MetadataTask(callback);
						infoTask = task;

						task.execute(new String[] { requestedSound.getUri() });
					} else {
						showTrackInfo(requestedSound, PlaybackResult.empty());
					}
				} else {
					trackInfoItem = requestedSound;

					TrackInfoCallback2 callback = new TrackInfoCallback2(this,
							requestedSound);
					if (requestedSound.isAsset()) {
						MetadataLoader task = new MetadataLoader(callback);
						infoTask = task;

						try {
							// The asset path is prefixed with the playlist folder. For example,
							// folder "music" and URI "a.mp3" open "music/a.mp3"; without a folder
							// the URI is opened as it is.
							String filename = requestedSound.getUri();
							// The playlist is null while it reloads after a configuration change.
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							AssetFileDescriptor fd = getAssets().openFd(
									filename);
							task.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							// If the asset cannot be opened, the request is cleared and the error
							// is posted to the handler instead of being shown directly.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoErrorPoster(this,
										requestedSound));
							}
						}
					} else {
						// Neither asset nor live stream: the track's URI is given to the local
						// metadata task.
						LocalMetadataTask task = new LocalMetadataTask(callback);
						infoTask = task;

						task.execute(new String[] { requestedSound.getUri() });
					}
				}
			} else {
				// Dialog 3 was shown without a pending item, for example after it was cleared, so
				// NoItemPoster is posted instead.
				if (mainHandler != null) {
					mainHandler.post(new NoItemPoster(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		SubMenu shuffleMenu = null;
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			shuffleMenu = shuffleItem.getSubMenu();
		}
		if (shuffleMenu != null) {
			// Each time the menu opens, the submenu entry that matches the persisted shuffle mode
			// is checked, so the menu follows changes made with the indicator buttons.
			PlaylistMode mode = getShuffleMode();
			int targetId = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			MenuItem newItem = shuffleMenu.findItem(targetId);
			if (newItem != null) {
				newItem.setChecked(true);
			}
		}

		SubMenu repeatMenu = null;
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			repeatMenu = repeatItem.getSubMenu();
		}
		if (repeatMenu != null) {
			RepeatMode mode = getRepeatMode();
			int targetId;
			switch (mode) {

			case OFF:
				targetId = R.id.repeat_mode_off;
				break;

			case ONE_TRACK:
				targetId = R.id.repeat_mode_single;
				break;

			case ALL_TRACKS:
				targetId = R.id.repeat_mode_all;
				break;

			default:
				targetId = R.id.repeat_mode_off;
				break;
			}

			MenuItem newItem = repeatMenu.findItem(targetId);
			if (newItem != null) {
				newItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Only expandable playlists reload on restart. The manager's last status decides between
		// expanding again, reloading a save that is at most one day old, or doing nothing for any
		// other status.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Audio74336_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED || status == PlaylistStatus.SAVED) {
				if (status == PlaylistStatus.EXPANDED) {
					expandPlaylist();
				} else {
					long allowedAge = (24 * 60 * 60 * 1000);
					loadPlaylist(allowedAge);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);

		// Held until onResume, so the list position is applied only after the list has been
		// repopulated.
		listState = savedInstanceState.getParcelable("listState");
	}

	private Parcelable listState;

	@Override
	protected void onResume() {

		super.onResume();

		// Restore the saved list state if needed.

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			// Cleared after use, so a later resume does not jump back to this old position.
			listState = null;
		}

		LifecycleHelper.onResume(this);
	}

	/**
	 * Called when the activity is retained across a configuration change.
	 * 
	 * @return The object returned by the superclass.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {

		// Set here and cleared in onPause.
		retainingInstance = true;

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// The list state is also kept in the field, matching what onRestoreInstanceState would
		// set.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog scroll offset is captured only while the dialog shows. Otherwise
		// trackInfoScrollY is not written and onCreate reads it back as 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();

		LifecycleHelper.onStart(this);

		ActionBarHelper.updateTheme(getSupportActionBar(), themeIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens once per start. playTrack may already have requested it, and the flags
		// block a second bind.
		if (!serviceBound && !bindRequested) {

			// Bind to the music service in order to keep track of its state.

			bindRequested = true;
			Intent intent = new Intent("com.ixvoro.arro04.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixvoro.arro04.broadcast.STATE_CHANGED");
			filter.addAction("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixvoro.arro04.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixvoro.arro04.broadcast.TRACK_CHANGED");

			filter.addAction("com.ixvoro.arro04.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			// Each receiver is registered only when its field is null; onStop sets the field back
			// to null so the next start registers it again.
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixvoro.arro04.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixvoro.arro04.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixvoro.arro04.Audio74336.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls from whatever service is known now. Before the service connects,
		// the seek bar is simply disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Save the playlist as needed.

		if (playlistExpandable
				&& !Audio74336_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop loading data if not finished yet.

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Disconnect from the service, and unregister the receivers.

		if (serviceBound || bindRequested) {
			// Unbinds even a binding that has not connected yet, then resets both flags so onStart
			// binds again.
			unbindService(serviceConnection);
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

		// These views are cleared so the lazy lookups find them again after the restart.
		trackTitleView = null;
		seekBar = null;

		// The spinner is dropped on stop. An expansion still in progress is found again by
		// onCreate through isExpanding, or reloaded by onRestart.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * The type of loadTask, cancelled in onStop. It sits where the other screens keep their
	 * cache-sync task, but nothing creates or executes one, so it does no work.
	 */
	static final class LoadTask extends android.os.AsyncTask<Object, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			return Boolean.FALSE;
		}
	}

	/**
	 * The OK button of the track info dialog: the dialog is no longer showing.
	 */
	public class TrackInfoOkListener implements DialogInterface.OnClickListener {

		final Audio74336 activity;

		public TrackInfoOkListener(Audio74336 activity) {

			super();

			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the track info dialog: the dialog is no longer showing.
	 */
	public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

		final Audio74336 activity;

		public TrackInfoCancelListener(Audio74336 activity) {

			super();

			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {

			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the progress dialog stops the running info task and drops its request.
	 */
	public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {

		final Audio74336 activity;

		public TrackInfoProgressCancelListener(Audio74336 activity) {

			super();

			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {

			// All of this, including removing dialog 3, happens only when a task is running.
			if (activity.infoTask != null) {
				activity.infoTask.cancel(true);
				activity.infoTask = null;
				// Clearing the item means onSaveInstanceState stores no pending request. Removing
				// dialog 3 makes the next request build a fresh dialog.
				activity.trackInfoItem = null;
				activity.removeDialog(3);
			}
		}
	}

}
