/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread,
 * while CANCEL intents are caught in onStartCommand on the main thread so they can flag the task
 * in progress. Each step writes a PlaylistStatus to a field and to private SharedPreferences, so
 * the static is...() queries can read it from any context without a service instance. A successful
 * LOAD or EXPAND leaves its result in a static playlist that EXPAND and SAVE then read, so those
 * need a prior LOAD or setCurrentPlaylist call. Every outcome is announced by a broadcast.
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

public class Audio74338_PlaylistManager extends IntentService
{
	/**
	 * Static so the playlist outlives this service instance between requests; LOAD and EXPAND
	 * replace it, EXPAND and SAVE read it.
	 */
	private static Playlist			currentPlaylist	= null;
	/**
	 * Volatile because onStartCommand touches these on the main thread while onHandleIntent uses
	 * them on the worker thread; expander and store hold whatever task a CANCEL should reach.
	 */
	private volatile PlaylistBuilder	expander		= null;
	private volatile PlaylistStorage	store			= null;
	private volatile PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this instance.
	 */
	private volatile boolean			cancelled		= false;

	public Audio74338_PlaylistManager()
	{
		super( "Audio74338_PlaylistManager" );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; cancellation, failure, staleness,
	 * a missing file or an IOException all give null, with the reason left in status.
	 */
	private Playlist loadPlaylist( String filename, long maxAge )
	{
		Playlist loaded = null;

		store = new PlaylistStorage();
		if ( store == null )
			return null;
		
		try 
		{
			// Taken before the load, so time spent reading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			
			store.load( this, filename );
			
			// No status is written on cancel, so it stays LOADING until the caller's cancel branch
			// changes it. A failure is ERROR_LOADING.
			if ( store.isFailed() )
				updateStatus( PlaylistStatus.ERROR_LOADING );
			if ( store.isCancelled() || store.isFailed() )
				return loaded;
			
			long ageInMillis = now - store.timestamp;
			// A maxAge of zero or less turns the check off, and a future timestamp counts as
			// stale. With the one-day default (86400000 ms) and a file saved two hours ago, age is
			// 7200000, within range, so it is read and marked FRESH.
			if ( maxAge > 0L && ( ageInMillis < 0L || ageInMillis > maxAge ) )
			{
				// A stale file is not read, so null comes back and the caller broadcasts
				// PLAYLIST_NOT_LOADED with STALE.
				updateStatus( PlaylistStatus.STALE );
			}
			else
			{
	            loaded = store.getPlaylist( this );

	            updateStatus( PlaylistStatus.FRESH );
			}
        } 
		catch ( FileNotFoundException e ) 
		{
        	// Must stay before the IOException catch, since FileNotFoundException is its subclass.
        	updateStatus( PlaylistStatus.NOT_FOUND );
        } 
		catch ( IOException e ) 
        {
        	e.printStackTrace();
        	updateStatus( PlaylistStatus.ERROR_LOADING );
        }
		
		return loaded;
	}
	
	/**
	 * Gives UNKNOWN when nothing was written; valueOf throws IllegalArgumentException if the
	 * stored string matches no constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = context.getSharedPreferences( "com.ixvoro.arro04.Audio74338.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null && preferences.contains( "STATUS" ) )
		{
			String statusString = preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			loadedStatus = PlaylistStatus.valueOf( statusString );
		}

		return loadedStatus;
	}
	
	static void setCurrentPlaylist( Playlist current )
	{
		Audio74338_PlaylistManager.currentPlaylist = current;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING;
	 * success returns early after SAVED and PLAYLIST_SAVED, while an IOException falls through to
	 * the failure path.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist != null && filename != null && !"".equals( filename ) ) 
		{
	        updateStatus( PlaylistStatus.SAVING );
		
	        store = new PlaylistStorage( playlist );
			if ( store == null )
				return;

			try 
			{
				store.save( this, filename );
				
				updateStatus( PlaylistStatus.SAVED );

	  	      	// Broadcast:
				final Intent intent = new Intent();
				intent.setAction( "com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( "com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( intent );

				// Success
				return;
			} 
			catch ( IOException e ) 
			{
				e.printStackTrace();
			}
		}
		
		// FAILED
		updateStatus( PlaylistStatus.ERROR_SAVING );
	
		broadcastError( filename, null );
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void updateStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
	
        final SharedPreferences preferences = getSharedPreferences( "com.ixvoro.arro04.Audio74338.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString( "STATUS", newStatus.name() );
				
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is whatever updateStatus last set, so callers update status first.
	 */
	private void broadcastError( String filename, String playlistId )
	{
	    final Intent intent = new Intent();
	
	    intent.setAction( "com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.ERROR" );
	    intent.addCategory( Intent.CATEGORY_DEFAULT );
	    intent.putExtra( "com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name() );
	    if ( filename != null )
	    	intent.putExtra( "com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename );
	    if ( playlistId != null )
	    	intent.putExtra( "com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", playlistId );
	
	    sendBroadcast( intent );
	}

	/**
	 * These read the persisted value, not the field, so they answer from any ContextWrapper even
	 * with no service running.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		
		return ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the store is not flagged, so destroying the service does not mark
		// a running save cancelled.
		if ( status != PlaylistStatus.SAVING && store != null && ( store.isPending() || store.isRunning() ) )
		{
			store.state = TaskState.CANCELLED;
		}

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
    {
		if ( intent != null ) 
		{
			final String action = intent.getAction();
			if ( "com.ixvoro.arro04.Audio74338.PlaylistManager.action.LOAD".equals( action ) ) 
			{
				// Written before the filename check so isLoadingOrExpanding reports true for the
				// whole request.
				updateStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( "com.ixvoro.arro04.PlaylistManager.extra.FILENAME" );
				long maxAge = intent.getLongExtra( "com.ixvoro.arro04.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );
			
				if ( filename == null || "".equals( filename ) )
				{
			        updateStatus( PlaylistStatus.ERROR_LOADING );

		        	broadcastError( filename, null );
				}
				else
				{
					Playlist playlist = loadPlaylist( filename, maxAge );
					
   			        // Checked after the load returns, so any of the three cancel flags replaces
   			        // whatever loadPlaylist set, FRESH included, with CANCELLED_LOADING.
   			        if ( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
				        updateStatus( PlaylistStatus.CANCELLED_LOADING );
				        
			        	broadcastError( filename, null );
					}
   			        else if ( playlist != null )
					{	
   						// Broadcast:
   						if ( playlist != null )
   						{
   		  	      			final Intent loadedIntent = new Intent();
   		  	      			loadedIntent.setAction( "com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_LOADED" );
   		  	      			loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				
   		  	      			// Stored before the broadcast so a receiver calling getCurrentPlaylist
   		  	      			// sees the new playlist.
   		  	      			currentPlaylist = playlist;
							
   		  	      			loadedIntent.putExtra( "com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename );
   		  	      			sendBroadcast( loadedIntent );
   						}
					}
   			        else
			        {
   			        	// Broadcast: unsuccessful attempt to load a playlist
   			        	final Intent notloadedIntent = new Intent();
   			        	notloadedIntent.setAction( "com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
   			        	notloadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
   			        	notloadedIntent.putExtra( "com.ixvoro.arro04.PlaylistManager.extra.STATUS", status.name() );
   			        	notloadedIntent.putExtra( "com.ixvoro.arro04.PlaylistManager.extra.FILENAME", filename );
				
   			        	sendBroadcast( notloadedIntent );
			        }
				}
		    }
			else if ( "com.ixvoro.arro04.Audio74338.PlaylistManager.action.EXPAND".equals( action ) )
		    {
		        updateStatus( PlaylistStatus.EXPANDING );

	        	// Without a playlist from an earlier LOAD or setCurrentPlaylist, this ends in
	        	// ERROR_EXPANDING and an error broadcast with neither filename nor id.
	        	Playlist skeleton = currentPlaylist;
				if ( skeleton != null )
				{
					String playlistId = skeleton.getId();
					
					// Extras and resources:
		        	int filesResource = intent.getIntExtra( "com.ixvoro.arro04.PlaylistManager.extra.FILES_RES_ID", 0 );
		        	// A missing extra leaves the id at 0, and getStringArray then throws
		        	// Resources.NotFoundException because 0 is not a valid resource id.
		        	int titlesResource = intent.getIntExtra( "com.ixvoro.arro04.PlaylistManager.extra.TITLES_RES_ID", 0 );
		        	int descriptionsResource = intent.getIntExtra( "com.ixvoro.arro04.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
		        	int typesResource = intent.getIntExtra( "com.ixvoro.arro04.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
		        
		        	String filename = intent.getStringExtra( "com.ixvoro.arro04.PlaylistManager.extra.FILENAME" );
		        	// Saving needs SAVE_AFTER_EXPANDING true and a filename other than the empty
		        	// string; a null filename passes this test, and savePlaylist then ends in
		        	// ERROR_SAVING.
		        	boolean save = ( !"".equals( filename ) ? intent.getBooleanExtra( "com.ixvoro.arro04.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) : false );
		        
		        	Playlist expanded = null;

		        	if ( cancelled )
		        	{
		        		updateStatus( PlaylistStatus.CANCELLED_EXPANDING );

		    			broadcastError( null, skeleton.getId() );
		    			return;
		        	}
		        	else if ( skeleton != null )
		        	{
		        		Resources resources = getResources();
		        		if ( resources != null )
		        		{
				            // Put in the field before building so a CANCEL during the build can
				            // call cancel on it.
				            expander = new PlaylistBuilder( skeleton.getId(), skeleton.getName() );
							if ( expander != null )
							{
								String[] files = resources.getStringArray( filesResource );
								String[] titles = resources.getStringArray( titlesResource );
								String[] descriptions = resources.getStringArray( descriptionsResource );
								String[] types = resources.getStringArray( typesResource );
				
								expanded = expander
										.setTracks( skeleton.getTracks() )
										.setExpandMode( skeleton.getExpandMode() )
										.setPlaylistMode( skeleton.getPlaylistMode() )
										.setRepeatMode( skeleton.getRepeatMode() )
										.addTracks( files, titles, descriptions, types )
										.build();
							}
		        		}
		        	}

					// Cancellation wins over a finished build: the result is dropped and
					// currentPlaylist is left as it was.
					if ( expander != null && expander.isCancelled() )
					{
				        updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
				        
			        	broadcastError( null, playlistId );
					}
					else if ( expanded != null )
		            {
	                    updateStatus( PlaylistStatus.EXPANDED );
	                    
						// Broadcast:
						if ( expanded != null )
						{
		  	      			final Intent expandedIntent = new Intent();
		  	      			expandedIntent.setAction( "com.ixvoro.arro04.Audio74338.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
		  	      			expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				
		  	      			currentPlaylist = expanded;
							
		  	      			expandedIntent.putExtra( "com.ixvoro.arro04.PlaylistManager.extra.PLAYLIST_ID", expanded.getId() );
		  	      			sendBroadcast( expandedIntent );
						}

	                    // The save follows the broadcast, so status goes EXPANDED, then SAVING,
	                    // then SAVED or ERROR_SAVING.
	                    if ( save )
	                    {
						    savePlaylist( expanded, filename );
	                    }
		            }
		            else
		            {
		            	updateStatus( PlaylistStatus.ERROR_EXPANDING );
		            	
		            	broadcastError( null, playlistId );
		            }
				}
				else
				{
	            	updateStatus( PlaylistStatus.ERROR_EXPANDING );
	            	
	            	broadcastError( null, null );
				}
			}
			else if ( "com.ixvoro.arro04.Audio74338.PlaylistManager.action.SAVE".equals( action ) ) 
			{
        		updateStatus( PlaylistStatus.SAVING );

	        	Playlist playlist = currentPlaylist;
				
	        	// Extra:
        		String filename = intent.getStringExtra( "com.ixvoro.arro04.PlaylistManager.extra.FILENAME" );
	        
        		savePlaylist( playlist, filename );
			}
			else if ( "com.ixvoro.arro04.Audio74338.PlaylistManager.action.CANCEL".equals( action ) ) 
			{
				// Not processed
			}
		}
    }

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
	 * busy; super still queues the intent, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null ) 
		{
			final String action = intent.getAction();
			if ( "com.ixvoro.arro04.Audio74338.PlaylistManager.action.CANCEL".equals( action ) ) 
			{
				// Set flag
				cancelled = true;
				
				// Cancel tasks
				if ( store != null )              // LOAD or SAVE in progress ...
					store.state = TaskState.CANCELLED;
				if ( expander != null )           // EXPAND in progress ...
					expander.cancel();
				
				// Stop service
				stopSelf();
			}
		}
		
	    return super.onStartCommand( intent, flags, startId );
	}
}
