/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling each LOAD,
 * EXPAND or SAVE intent in turn and announcing the outcome by broadcast. saveStatus records
 * progress in a private preferences file, which readStatus and the is... helpers read even when no
 * instance is alive. The static currentPlaylist links the actions: LOAD sets it, EXPAND replaces
 * it with a larger copy, and SAVE writes it out. CANCEL is handled in onStartCommand on the main
 * thread, and the volatile fields carry it to the worker.
 */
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

public class Audio74335_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each instance; within this class it changes only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy read or cancel it on the main thread while
	 * onHandleIntent assigns it on the worker thread.
	 */
	private volatile PlaylistStorage store;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset in this class, so later LOAD or EXPAND intents handled by the
	 * same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio74335_PlaylistManager() 
	{
		super("Audio74335_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the load was neither cancelled nor failed and the data is young enough;
	 * status then holds the reason. A cancelled load sets no status here, leaving LOADING in
	 * place.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs)
	{
		Playlist playlist = null;
		store = new PlaylistStorage();
		if (store != null)
		{
			try 
			{
	 			// Read before loading so the load time does not add to the age. Example: with the
	 			// one-day default of 86,400,000 ms, data stamped two hours earlier has age
	 			// 7,200,000 and is FRESH; a timestamp later than now gives a negative age and is
	 			// STALE.
	 			long now = System.currentTimeMillis();
				store.load(this, fileName);
				if (!store.isCancelled() && !store.isFailed())
				{
					//Use the stored playlist only while it is fresh enough; a max age of zero or less accepts any age.
					long age = now - store.timestamp;
					if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs))
					{
						playlist = store.getPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
					else 
						saveStatus(PlaylistStatus.STALE);
				}
				else if (store.isFailed())
					saveStatus(PlaylistStatus.ERROR_LOADING);
			} 
			catch (FileNotFoundException e) 
			{
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when nothing has been written yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.ixvoro.arro04.Audio74335.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty file name; otherwise, or when save throws
	 * IOException, control falls to the tail that reports ERROR_SAVING. On success the return
	 * skips that tail.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			saveStatus(PlaylistStatus.SAVING);
			store = new PlaylistStorage(playlist);
			if (store != null)
			{
				try 
				{
					store.save(this, fileName);
					saveStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		//If we got here, it means saving failed
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * The field is set first so a broadcast built next carries the same value; commit() blocks
	 * until the value is stored, so readStatus elsewhere sees it once this returns.
	 */
	private void saveStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.ixvoro.arro04.Audio74335.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must call saveStatus with the failure first.
	 */
	private void broadcastError(String fileName, String playlistid)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", fileName);
		if (playlistid != null)
			broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	/**
	 * A store that is saving is not cancelled so the file write can finish; other running or
	 * pending stores, and any running or pending expander, are cancelled before the service goes
	 * away.
	 */
	@Override
	public void onDestroy()
	{
		//The store is not cancelled while it is saving.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
			store.state = TaskState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
    	super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.ixvoro.arro04.Audio74335.PlaylistManager.action.LOAD".equals(action)) 
			{
				saveStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// A cancel wins over a result: a playlist that did load is discarded and
					// CANCELLED_LOADING is reported.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) 
					{
			        	if (playlist != null)
			        	{
			            	Intent broadcastIntent = new Intent();
			            	broadcastIntent.setAction("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_LOADED");
			            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                // Published before the broadcast so receivers can fetch it with
			                // getCurrentPlaylist.
			                currentPlaylist = playlist;
			            	broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", fileName);
			            	sendBroadcast(broadcastIntent);
			        	}
					}
					else
		        	{
		            	// STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
		            	Intent broadcastIntent = new Intent();
		            	broadcastIntent.setAction("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name());
		            	broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME", fileName);
		            	sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.ixvoro.arro04.Audio74335.PlaylistManager.action.EXPAND".equals(action))
			{
				// Builds a new playlist from the current one plus tracks from four string-array
				// resources whose ids come in the extras.
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				if (oldPlaylist != null)
				{
					playlistId = oldPlaylist.getId();
					int filesResId = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME");
					// A missing file name passes this test too; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(fileName))
						saveAfterExpanding = intent.getBooleanExtra("com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 

					if (cancelled)
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.getId());
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistBuilder(oldPlaylist.getId(), oldPlaylist.getName());
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the old tracks and the expand, playlist and repeat modes
								// into the builder, then appends the new tracks.
								newPlaylist = expander.setTracks(oldPlaylist.getTracks()).setExpandMode(oldPlaylist.getExpandMode()).setPlaylistMode(oldPlaylist.getPlaylistMode()).setRepeatMode(oldPlaylist.getRepeatMode()).addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during build() counts as cancelled even if build()
					// returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						// EXPANDED is stored and the broadcast sent before the optional save,
						// which then moves the status on to SAVING and then SAVED or ERROR_SAVING.
						saveStatus(PlaylistStatus.EXPANDED);
			        	if (newPlaylist != null)
			        	{
			            	Intent broadcastIntent = new Intent();
			            	broadcastIntent.setAction("com.ixvoro.arro04.Audio74335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = newPlaylist;
			            	broadcastIntent.putExtra("com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
			            	sendBroadcast(broadcastIntent);
			        	}
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, fileName);
						}
					}
					else
					{
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if ("com.ixvoro.arro04.Audio74335.PlaylistManager.action.SAVE".equals(action)) 
			{
				// Set here as well so the status is SAVING even while savePlaylist is still
				// checking its arguments.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ixvoro.arro04.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ixvoro.arro04.Audio74335.PlaylistManager.action.CANCEL".equals(action)) 
			{
				//Nothing to do here, we did it in on start command
			}
		}
	}
	
	/**
	 * Runs on the main thread as the intent arrives, so a CANCEL reaches work in progress instead
	 * of queuing behind it. Unlike onDestroy, it cancels the store even mid-save. The intent still
	 * goes to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.ixvoro.arro04.Audio74335.PlaylistManager.action.CANCEL".equals(action)) 
			{
				cancelled = true;
				if (store != null)
					store.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
