package com.ixvoro.arro04;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling <code>LOAD</code>,
 * <code>EXPAND</code> and <code>SAVE</code> requests (intents) on its worker
 * thread. <code>CANCEL</code> requests are handled in
 * {@link #onStartCommand(Intent, int, int)}.
 * <p>
 * <code>LOAD</code>: any currently loaded Playlist object will be replaced if
 * successful. Loading a playlist does not expand it.
 * <p>
 * The outcome of each request is reported by a broadcast. The latest status
 * is also kept in the shared preferences, so that clients can query it.
 *
 * @see IntentService
 */
public class Audio74342_PlaylistManager extends IntentService {

	// Status of IntentService
	// If the service is destroyed in the middle of processing any of its work,
	// the running PlaylistStorage or PlaylistBuilder is cancelled.
	private volatile PlaylistStorage storage;
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * which is why it is volatile. It keeps the last builder after its request has ended.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a CANCEL in onStartCommand on the main thread and read by the worker. Nothing in this
	 * class resets it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus. onDestroy and broadcastError read this copy, not
	 * the preferences.
	 */
	private volatile PlaylistStatus status =PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor. The name is used for the worker thread of the
	 * IntentService.
	 *
	 * @see IntentService#IntentService(String name)
	 */
	public Audio74342_PlaylistManager() {
		super("Audio74342_PlaylistManager");
	}

	/**
	 * Provides accessor to the 'singleton' instance of Playlist stored by this
	 * IntentService.
	 *
	 * @return The current Playlist of this IntentService.
	 * @see Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * <p>
	 * Invoked by onHandleIntent(Intent intent) to load a playlist file and
	 * create a new Playlist object from it. An instance of PlaylistStorage is
	 * used to read the file.
	 * </p>
	 *
	 * @param filename,       The name of the input file containing the playlist.
	 * @param maxAge,         The maximum age in milliseconds of the input file; 0 or
	 *                        less accepts any age.
	 * @return playlist, The newly created Playlist object, or null if it was not
	 *         loaded or is stale.
	 * @see #onHandleIntent(Intent intent)
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before the read, so a slow load does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load sets no status here, so the status stays LOADING, and a failed
				// one is ERROR_LOADING; both return null.
				if (!storage.isCancelled() && !storage.isFailed()) {
					// Age of the input file in milliseconds.
					long age = now - storage.timestamp;
					// A limit applies only when maxAge is positive. For example, maxAge 86,400,000
					// with an age of 90,000,000 gives STALE. A timestamp later than now gives a
					// negative age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Too old to be considered fresh.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Created playlist object from input file.
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * <p>
	 * Reads the latest PlaylistStatus of this IntentService, which is
	 * persisted as a shared preference (key-value) pair.
	 *
	 * @param context, Context information object of the calling method, passed as a parameter
	 * @return the latest status, or <code>UNKNOWN</code> if none was stored.
	 * @see PlaylistStatus
	 * @see PlaylistStatus#UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name and the "STATUS" key must match the ones used in setStatus.
		SharedPreferences preferences = context.getSharedPreferences(
				"com.ixvoro.arro04.Audio74342.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Assigns a Playlist object to this IntentService
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio74342_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * <p>
	 * Invoked by onHandleIntent(Intent intent) to save a Playlist object to a
	 * file. An instance of PlaylistStorage is used to write the file. On
	 * success a <code>PLAYLIST_SAVED</code> broadcast is sent, otherwise an
	 * <code>ERROR</code> broadcast.
	 *
	 * @param playlist,    The Playlist object to be stored.
	 * @param filepath,       The name of the file to store the playlist in.
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		// If the playlist is null or the filepath parameter is not defined, the
		// error broadcast says that we could not save the playlist.
		boolean success = false;
		// A null or empty path, or no playlist, skips the write and ends in ERROR_SAVING.
		if (playlist != null && filepath != null && !"".equals(filepath)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStorage(playlist);
			if (storage != null) {
				try {
					storage.save(this, filepath);
					// Reached only when save returned without an exception. An IOException leaves
					// success false and takes the error path below.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast
							.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filepath);
					sendBroadcast(broadcast);

				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// filepath may be null here, and broadcastError then leaves out the FILENAME extra.
			broadcastError(filepath, null);
		}
	}

	/**
	 * <p>
	 * Sets the latest status of this IntentService. The status is persisted
	 * as a shared preference (key-value) pair.
	 *
	 * @param status, The latest status.
	 * @see PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.ixvoro.arro04.Audio74342.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * <p>
	 * Broadcasts an error together with the current status. The name of the
	 * file and/or the playlist ID are included only when they are not null.
	 *
	 * @param filepath:   The name of the playlist file, or null.
	 * @param playlistId: The ID of the playlist, or null.
	 * @see #onHandleIntent(Intent intent)
	 */
	private void broadcastError(String filepath, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the in-memory status, so callers set the status before calling this.
		broadcast.putExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name());
		if (filepath != null) {
			broadcast.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filepath);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * <p>
	 * Tells whether this IntentService is currently <i>expanding</i> the
	 * current <code>Playlist</code>.
	 *
	 * @param context, Context information object of the calling method, passed as a parameter
	 * @see PlaylistStatus
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Shows only what was last written, not whether a worker is running.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>
	 * Tells whether this IntentService is currently <i>loading</i> or
	 * <i>expanding</i> a <code>Playlist</code>.
	 *
	 * @param context, Context information object of the calling method, passed as a parameter
	 * @see PlaylistStatus
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * <p>
	 * Tells whether this IntentService is currently <i>saving</i> or
	 * <i>expanding</i> a <code>Playlist</code>.
	 *
	 * @param context, Context information object of the calling method, passed as a parameter
	 * @see PlaylistStatus
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * <p>
	 * Cancels a running load (but not a save) and a running expansion before
	 * the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish; only a pending or running load is marked
			// cancelled.
			if (storage != null && (storage.isPending() || storage.isRunning()) ) {
				storage.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * <p>
	 * Processes the LOAD, EXPAND and SAVE actions on the worker thread. The
	 * CANCEL action is processed by onStartCommand(Intent intent, int flags,
	 * int startId).
	 *
	 * @see #onStartCommand(Intent intent, int flags, int startId)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixvoro.arro04.Audio74342.PlaylistManager.action.LOAD".equals(action)) {
				// Load a playlist file, create a Playlist object, and store it
				// as the current playlist.
				setStatus(PlaylistStatus.LOADING);
				// The extra keys are shared with Audio74341_PlaylistManager; only the actions and
				// the preferences file are per class.
				final String filename = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
				// A caller passing 0 or less turns the age check off. The default is one day.
				final long maxAge = intent.getLongExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A CANCEL that arrives during the load discards its result and leaves the
					// current playlist unchanged. A cancelled builder from an earlier EXPAND also
					// takes this branch, because expander keeps its last value.
					if (!(cancelled || (storage != null && storage.isCancelled()) 
							|| (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist changes only here, after a successful load
								// that was not cancelled.
								setCurrentPlaylist(playlist);
								broadcast.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or FRESH if getPlaylist returned null.
							broadcast.putExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a null or empty filename; a null name is left out of the
					// broadcast.
					broadcastError(filename, null);
				}
			} else if ("com.ixvoro.arro04.Audio74342.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current playlist object and replace it with the
				// result. The client may specify whether the result is to be
				// saved.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				Playlist expanded = null;
				String playlistID = "";
				if (playlist != null) {
					playlistID = playlist.getId();
					// A missing extra defaults to 0, which names no resource, and
					// getStringArray(0) throws Resources.NotFoundException. Callers must therefore
					// pass all four IDs.
					int filesArrayRes = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID",0);
					int titlesArrayRes = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID",0);
					int descriptionsArrayRes = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					int trackTypesArrayRes = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					String filepath = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null path passes this test, so a save can be requested without a path.
					// savePlaylist then reports ERROR_SAVING.
					if (!("".equals(filepath))) {
						saveAfterExpanding = intent.getBooleanExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
					}
					// A CANCEL received before this point skips building altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						Resources appResources = getResources();
						if (appResources != null) {
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
							if (expander != null) {
								String[] files = appResources.getStringArray(filesArrayRes);
								String[] titles = appResources.getStringArray(titlesArrayRes);
								String[] descriptions = appResources.getStringArray(descriptionsArrayRes);
								String[] trackTypes = appResources.getStringArray(trackTypesArrayRes);
								// The result keeps the id, name, expand, playlist and repeat
								// modes and existing tracks, then appends tracks from the four
								// arrays.
								expanded = expander.setExpandMode(playlist.getExpandMode()).setTracks(playlist.getTracks())
										.setPlaylistMode(playlist.getPlaylistMode()).setRepeatMode(playlist.getRepeatMode())
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder wins over any result it produced, so a cancelled
					// expansion never replaces the current playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixvoro.arro04.Audio74342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the expanded one.
							setCurrentPlaylist(expanded);
							broadcast.putExtra("com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Runs after the PLAYLIST_EXPANDED broadcast, and the save then sends
							// its own PLAYLIST_SAVED or ERROR broadcast.
							savePlaylist(expanded, filepath);
						} 
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ixvoro.arro04.Audio74342.PlaylistManager.action.SAVE".equals(action)) {
				// Can only save a playlist if there is a current Playlist
				// object
				// defined.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filepath = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again only when it has a playlist and a path; otherwise
				// the status goes straight to ERROR_SAVING.
				savePlaylist(playlist, filepath);
			} else if ("com.ixvoro.arro04.Audio74342.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * <p>
	 * Processes the CANCEL action as soon as it arrives: marks the service as
	 * cancelled, cancels a running load, save or expansion and stops the
	 * service. Other actions are processed by onHandleIntent(Intent intent).
	 *
	 * @see #onHandleIntent(Intent intent)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.ixvoro.arro04.Audio74342.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
				// takes effect while the worker is still busy with an earlier request.
				cancelled = true;
            	if (storage != null) {
					storage.state = TaskState.CANCELLED;
				}
            	if (expander != null) {
					expander.cancel();
				}
            	// stopSelf ends the service, which leads to onDestroy.
            	stopSelf();
			}
		}
		// Still queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
