/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. LOAD reads a file through Playlist.Storage and, if it is fresh
 * enough, keeps the result in the static loadedPlaylist. EXPAND rebuilds that playlist with tracks
 * from resource string arrays through Playlist.PlaylistBuilder, and can then save it. SAVE writes
 * loadedPlaylist to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so other components can read it through getStatus. EXPAND and SAVE act on whatever
 * an earlier LOAD or setLoadedPlaylist left in memory.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio474208_PlaylistManager extends IntentService {
	/**
	 * Storage object for the most recent load or save, replaced on each one; it is volatile
	 * because onDestroy and onStartCommand read it from the main thread.
	 */
	private	volatile				Playlist.Storage			loader;
	/**
	 * Builder for the running EXPAND, kept in a field so the main thread can cancel it mid-build.
	 */
	private	volatile				Playlist.PlaylistBuilder	expander;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of the
	 * static getter and setter.
	 */
	private	static				Playlist			loadedPlaylist;
	private   					android.support.v4.content.LocalBroadcastManager			broadcastManager;
	/**
	 * Set only by a CANCEL intent, after which stopSelf ends this instance.
	 */
	private					volatile boolean			cancelled;
	/**
	 * Mirrored into shared preferences by setStatus, and sent by name in error and not-loaded
	 * broadcasts.
	 */
	private					volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;

	public Audio474208_PlaylistManager() {
		super(Audio474208_PlaylistManager.class.getSimpleName());
	}

	static void	setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored copy of any age counts
	 * as fresh.
	 */
	static Intent	createLoadIntent(final Context context, final String filename)
	{
  	  final Intent intent = new Intent("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.action.LOAD", null, context, Audio474208_PlaylistManager.class);
  	  intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME", filename);
  	  intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
  	  return intent;
	}

	/**
	 * Prefix of the action and broadcast strings used here; the extra keys use a different,
	 * shorter prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it stays inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If we're in the middle of saving to persistent storage, don't attempt
		// to cancel the loader, because it may affect the integrity of the
		// file we're writing!
		if (!(status == PlaylistStatus.SAVING))
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					// Marks the loader's state as cancelled instead of calling a cancel method on
					// it.
					loader.state = Playlist.Storage.State.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status is, unlike the loader above.
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy with an earlier intent; the CANCEL intent is still queued and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			// Was it the CANCEL intent?...
			final String action = intent.getAction();
			if ("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.action.CANCEL".equals(action))
	        {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.Storage.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
	        }
		}

		// Let the base implementation work its magic...
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final	String	action = intent.getAction();

			// --------------------------------------------
			// Load a fresh playlist or a cached copy of it...
			// --------------------------------------------
			if ("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.action.LOAD".equals(action))
			{
		        setStatus(PlaylistStatus.LOADING);

		        // Retrieve the FILENAME and MAX_AGE_MILLISECS extras...
				final	String		filename = intent.getStringExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME");
				// The one-day default (1000*60*60*24 = 86,400,000 ms) applies only when the extra
				// is absent; createLoadIntent always supplies 0.
				final	long		maxAge = intent.getLongExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000*60*60*24);
				      	Playlist	playlist = null;

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAge);

					// Throw away what we did if we were explicitly cancelled or if
					// the cancelled flag is set sometime after we return from
					// loadPlaylist()...
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// Cancellation wins even over a loaded playlist: the result is dropped and
						// loadedPlaylist keeps its previous value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Keep the playlist in memory and tell subscribers its ID...
							final Intent myIntent = new Intent();
							myIntent.setAction("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.broadcast.PLAYLIST_LOADED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so receivers can fetch it with
							// getLoadedPlaylist.
							loadedPlaylist = playlist;
							myIntent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME", filename);
							myIntent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(myIntent);
						}
					}
					else
					{
						// Status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						final Intent myIntent = new Intent();
						myIntent.setAction("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);
						myIntent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.STATUS", status.name());

						// The playlist wasn't loaded, so all we need is the FILENAME
						// extra so the subscriber knows what they were attempting to load...
						myIntent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(myIntent);
					}
				}
			}

			// --------------------------------------------
			// Download and build a copy of the playlist's
			// audio dataset
			// --------------------------------------------
			else if ("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.action.EXPAND".equals(action))
			{
        		setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field once into a local, so a concurrent setLoadedPlaylist
				// can't change the playlist mid-expansion.
				final	Playlist	current = loadedPlaylist;
				if (current!=null)
				{

					final	String	playlistIdFromLoadedPlaylist = current.id;

					// The following statements retrieve optional arguments to the EXPAND intent...
					final	int			filesResId = intent.getIntExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILES_RES_ID", 0);
					// All four IDs are passed to getStringArray below; the default 0 is never a
					// valid resource ID.
					final	int			titlesResId = intent.getIntExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.TITLES_RES_ID", 0);
					final	int			descriptionsResId = intent.getIntExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final	int			trackTypesResId = intent.getIntExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final	String		filenameFromIntent = intent.getStringExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename gets past this check, but
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final	boolean		saveAfterExpanding = "".equals(filenameFromIntent)?false:intent.getBooleanExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					      	Playlist	playlist = null;

					// Don't expand anything if we were explicitly cancelled...
					if (cancelled)
					{
						// Returns at once, so no builder is created for this intent.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					}
					else if (current != null)
					{
						final Resources res = getResources();
						if (res != null)
						{

							// Assigned to the field before building, so onStartCommand or
							// onDestroy can cancel it during addTracks and build.
							expander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (expander != null)
							{
								final	String[]	names = res.getStringArray(filesResId);
								final	String[]	titles = res.getStringArray(titlesResId);
								final	String[]	descriptions = res.getStringArray(descriptionsResId);
								final	String[]	trackTypes = res.getStringArray(trackTypesResId);
										expander.description = current.description;
										expander.artwork = current.artwork;
										expander.author = current.author;
										expander.title = current.title;
										playlist = expander.addTracks(
												names,
												titles,
												descriptions,
												trackTypes
												).build();
							}
						}
					}

					// Throw away what we did if we were explicitly cancelled or if
					// the cancelled flag is set sometime during the expansion...
					if (expander != null && expander.isCancelled())
					{
						// Checked after the build, so a cancel that arrives mid-build drops the
						// result and leaves loadedPlaylist untouched.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdFromLoadedPlaylist);
					}
					else if (playlist != null)
					{
						final Intent myIntent;

						setStatus(PlaylistStatus.EXPANDED);
						// Only the old playlist leaves the AudioService cache; the expanded one is
						// not added here, since only loadPlaylist adds to it.
						AudioService.removeFromCache(current);

						if (playlist != null)
						{
							// Keep the expanded playlist in memory and tell subscribers its ID...
							myIntent = new Intent();
							myIntent.setAction("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							myIntent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(myIntent);
						}

						if (saveAfterExpanding)
						{
							// The save runs after the EXPANDED broadcast, so status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filenameFromIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdFromLoadedPlaylist);
					}
				}
				else
				{
					// No playlist in memory, so the error carries neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// --------------------------------------------
			// Save the current "in memory" copy to
			// persistent storage
			// --------------------------------------------
			else if ("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.action.SAVE".equals(action))
			{
		        // SAVING is set here before savePlaylist sets it again, so onDestroy spares the
		        // loader from this point on.
		        setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME"));
			}

			// -------------------------------------------------
			// Cancel the current operation (handled in
			// onStartCommand())
			// -------------------------------------------------
			else if ("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeded and the stored copy is within maxAge;
	 * otherwise it returns null and the status tells why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
				 Playlist	playlist = null;
		final 	long		now;
		final 	long		staleness;

		loader = new Playlist.Storage();
		if (loader != null)
		{
			try
			{
				// Taken before the load, so staleness is measured from when the load began.
				now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// If we were cancelled or an error occurred, there ain't no
					// resultant playlist...
				}
				else
				{
					staleness = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 25 hours old, staleness is
					// 90,000,000, which is more than maxAge, so the result is STALE and null. A
					// future timestamp gives a negative staleness, which also counts as stale. A
					// maxAge of 0 or less skips the check.
					if (!(maxAge <= 0) && (staleness < 0 || staleness > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.addToCache(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException each fall through to the error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this save, and the SAVING status keeps
			// it from being cancelled mid-write.
			loader = new Playlist.Storage(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent myIntent = new Intent();
				myIntent.setAction("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.broadcast.PLAYLIST_SAVED");
				myIntent.addCategory(Intent.CATEGORY_DEFAULT);
				myIntent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(myIntent);
				return;
			}
			catch (final IOException ex)
			{
				// Fall to the bottom
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus value)
	{
		status = value;

		final SharedPreferences prefs = getSharedPreferences("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		final SharedPreferences prefs  = wrapper.getSharedPreferences("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager", MODE_PRIVATE);
		// A missing key gives UNKNOWN. The value persists after the service stops, so it reflects
		// the last status written.
		return (prefs!=null&&prefs.contains("STATUS"))?PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())):PlaylistStatus.UNKNOWN;
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the filename
	 * and ID are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent myIntent = new Intent();
		myIntent.setAction("com.peltano.cantodelambu.peroxo.Audio474208.PlaylistManager.broadcast.ERROR");
		myIntent.addCategory(Intent.CATEGORY_DEFAULT);
		myIntent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			myIntent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			myIntent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(myIntent);
	}
}
