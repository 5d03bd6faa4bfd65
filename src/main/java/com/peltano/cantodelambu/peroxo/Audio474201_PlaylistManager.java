/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while a cancel request is acted on at once on the calling thread. The loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read and other code reaches through
 * getPlaylist and setPlaylist. Each step records its status both in a volatile field and in shared
 * preferences, so the static query methods can read it without a service instance. Results go out
 * as local broadcasts, with action names under getActionPrefix and extras under getExtraPrefix.
 * EXPAND needs a playlist loaded or set first, or it ends in ERROR_EXPANDING.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Perform background (non-UI) activities, related to loading, expanding and saving playlists.
 * 
 */
public class Audio474201_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; a successful load or expansion replaces
	 * it.
	 */
	private static Playlist playlist;		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this task
	 * cancelled while the worker thread uses it.
	 */
	private volatile Playlist.Storage fileTask;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only set to true, so once CANCEL arrives, later LOAD and EXPAND requests on this instance
	 * end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Broadcasts send its name as the STATUS extra, so receivers learn why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    public Audio474201_PlaylistManager()
    {
    	super(Audio474201_PlaylistManager.class.getSimpleName());
    }
    
    static void setPlaylist(Playlist pl)
    {
    	Audio474201_PlaylistManager.playlist = pl;
    }
    
    static Playlist getPlaylist()
    {
    	return Audio474201_PlaylistManager.playlist;
    }
    
	@Override
	public void onCreate()
	{
		super.onCreate();		
		// Created before any intent is handled, because every result path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A running save is left to finish; only a pending or running load and an expansion are
		// cancelled.
		if(PlaylistStatus.SAVING != this.status && null != fileTask && (fileTask.isPending() || fileTask.isRunning()))
			fileTask.state = Playlist.Storage.State.CANCELLED;
		if(null != expander && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if(null != intent)
		{
			final String action = intent.getAction();
			// CANCEL is acted on here because onHandleIntent takes queued intents one at a time
			// and would see it only after the current work ends.
			if((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if(null != fileTask)
					fileTask.state = Playlist.Storage.State.CANCELLED;
				if(null != expander)
					expander.cancel();	
				stopSelf();
			}
		}

		// The base class queues the intent for onHandleIntent, where a CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if(null != intent)
		{
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// Defaults to one day.
				final long maxAgeMilliSecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 
						86400000L);
				Playlist pl = null;
				
				// A null or empty filename is reported as ERROR_LOADING without touching storage.
				if(null != playlistFilename && !("".equals(playlistFilename)))
				{
					pl = loadPlaylist(playlistFilename, maxAgeMilliSecs);
					// Catches a CANCEL that arrived while the file was loading.
					if(cancelled || (null != fileTask && fileTask.isCancelled()) || (null != expander && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				
				if(null != pl)
				{
					if(null != pl)
					{
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The static playlist is set before the broadcast, so receivers calling
				        // getPlaylist see the new one.
				        playlist = pl;
				        broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", playlistFilename);
				        broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", pl.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // status holds whatever loadPlaylist left, such as NOT_FOUND or STALE, for the
			        // receiver to tell the cases apart.
			        broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
			        broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", playlistFilename);
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else 
			if((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so later lines keep working on the same playlist
				// if setPlaylist runs meanwhile.
				final Playlist current = Audio474201_PlaylistManager.playlist;
				if(null == current)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = current.id;
				// Resource ids of string arrays that feed the builder below; 0 is the default when
				// an extra is missing.
				final int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
				final String expandedPlaylistFilename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				boolean saveAfterExpanding = false;
				// Saving is considered only when a non-empty filename was given.
				if(!("".equals(expandedPlaylistFilename)))
					saveAfterExpanding = intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
					
				Playlist pl = null;
				
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else
				if(null != current)
				{
					Resources resources = getResources();
					if(null != resources)
					{
						// Kept in a field so CANCEL and onDestroy can stop the build while it
						// runs.
						expander = new Playlist.PlaylistBuilder(current.id, current.name);
						if(null != expander)
						{
							String[] playlistFiles = resources.getStringArray(filesResId);
							String[] playlistTitles = resources.getStringArray(titlesResId);
							String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
							String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
							// These header fields are copied so the expanded playlist keeps the
							// title, author, description and artwork of the current one.
							expander.title = current.title;
							expander.author = current.author;
							expander.description = current.description;
							expander.artwork = current.artwork;
							// The four string arrays become the tracks; the result keeps the
							// current playlist's id and name.
							pl = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so a build cancelled late is reported
				// as cancelled even if it returned a playlist.
				if(null != expander && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else
				if(null != pl)
				{
					setStatus(PlaylistStatus.EXPANDED);
			    	// The old playlist leaves the AudioService cache; the expanded one is not
			    	// added here.
			    	AudioService.removeFromCache(current);
					if(null != pl)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlist = pl;
						broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", pl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so receivers hear about the expansion
					// before the save result.
					if(saveAfterExpanding)
						savePlaylist(pl, expandedPlaylistFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			if((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				// Saves the static playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, playlistFilename);
			}
			else
			if((getActionPrefix() + "action.CANCEL").equals(action))
			{
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist pl = null;

		// A new Storage per load replaces fileTask, so a cancel reaches the current task.
		fileTask = new Playlist.Storage();
		if(null != fileTask)
		{
			try
			{
				// The age is measured from a time taken before the load. A negative age, from a
				// future timestamp, counts as stale unless the age check is off.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// A cancelled or failed task leaves pl null and the status unchanged.
				if(!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					final long age = now - fileTask.timestamp; 
					// Example: a one-day limit and a timestamp two hours before now give an age of
					// 7200000, which is fresh. A limit of 0 or below accepts any age.
					if(maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
					{
						pl = fileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				    	AudioService.addToCache(pl);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename)
	{
		if(null != pl && null != filename && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// The Storage is built around the playlist to be written and replaces fileTask.
			fileTask = new Playlist.Storage(pl);
			if(null != fileTask)
			{
				try
				{
					fileTask.save(this, filename);
					// SAVED is recorded before the broadcast, so a receiver reading getStatus sees
					// it.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(getExtraPrefix() + "FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Export the current status so that it can be accessed via static methods.
		SharedPreferences prefs = getSharedPreferences("com.peltano.cantodelambu.peroxo.Audio474201.PlaylistManager", MODE_PRIVATE);
		if(null != prefs)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(null != prefsEditor)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Gets the status of any currently active playlist manager.
	 * 
	 * @param context The context used to access the status setting.
	 * 
	 * @return Returns the currently active status using context, or PlaylistStatus.UNKNOWN if none found.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the status exported to the preferences by setStatus().
		SharedPreferences prefs = context.getSharedPreferences("com.peltano.cantodelambu.peroxo.Audio474201.PlaylistManager", MODE_PRIVATE);
		if(null != prefs && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Whether the playlist manager is busy expanding a playlist.
	 * 
	 * @param context The context used to access the status setting.
	 * 
	 * @return Returns true if the playlist manager is currently busy expanding.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the playlist manager is busy loading or expanding a playlist.
	 * 
	 * @param context The context used to access the status setting.
	 * 
	 * @return Returns true if the playlist manager is currently busy loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while the recorded status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(final Context context, final String playlistFilename)
	{
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, 
			Audio474201_PlaylistManager.class);
		loadIntent.putExtra(Audio474201_PlaylistManager.getExtraPrefix() + "FILENAME", playlistFilename);
		// A max age of 0 turns off the staleness check, so these loads accept a file of any age.
		loadIntent.putExtra(Audio474201_PlaylistManager.getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}	
	
	/**
	 * Sends the current status and adds the filename and playlist id only when they are not null.
	 */
	private void broadcastError(final String playlistFilename, String expandedPlaylistId)
	{
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if(null != playlistFilename)
        	intent.putExtra(getExtraPrefix() + "FILENAME", playlistFilename);
        if(null != expandedPlaylistId)
        	intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", expandedPlaylistId);
        broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The action prefix differs from the extra prefix; senders and receivers must use the matching
	 * one.
	 */
	public static String getActionPrefix()
	{
		return "com.peltano.cantodelambu.peroxo.Audio474201.PlaylistManager.";
	}
	
	private static String getExtraPrefix()
	{
		return "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.";
	}
}
