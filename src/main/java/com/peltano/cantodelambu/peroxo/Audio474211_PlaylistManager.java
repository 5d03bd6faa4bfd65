/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, reporting each
 * outcome as a local broadcast and writing the current phase to shared preferences, where the
 * static getStatus helpers let other components read it. The last loaded or expanded playlist sits
 * in a static field, and that is where ACTION_EXPAND and ACTION_SAVE find their input, so a load
 * or setLoadedPlaylist must come first. Cancel requests arrive on the main thread through
 * onStartCommand and mark the current loader and expander, which onHandleIntent checks after each
 * step; the volatile fields carry these flags between the two threads.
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

public class Audio474211_PlaylistManager extends IntentService {

    /** Last loaded or expanded playlist, shared with callers through a static field. */
    private static Playlist loadedPlaylist;

    /** Key of the status stored in shared preferences. */
    private static final String STATUS = "STATUS";
    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the storage object of the current load or save so the main thread can mark it
     * cancelled.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent in onStartCommand; onHandleIntent reads it before publishing a
     * loaded playlist and before starting an expansion.
     */
    private volatile boolean cancelled;

    /** Sends the results as local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    public Audio474211_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio474211_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist) {loadedPlaylist = playlist; }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; onCreate runs before onStartCommand and
        // therefore before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading (unless saving) or expanding
        if (status != PlaylistStatus.SAVING) {
            // The status check above skips this while saving, because during a save the loader
            // field holds the storage object that is writing the file.
            if (loader != null && (loader.isPending() || loader.isRunning()) ) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) { // If the expander is waiting or still running, cancel it
                expander.cancel();
            }
        }
        // Called last so the base class stops its worker looper only after the running jobs have
        // been marked.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would only see the cancel after every earlier queued intent had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also triggers onDestroy, which repeats the cancellation for
                // anything still pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued, so onHandleIntent receives it too and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !EMPTY_STRING.equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked before the result so that a playlist that finished loading after a
                    // cancel request is not published; && binds tighter than ||, so each null test
                    // guards only its own isCancelled call.
                    if (cancelled || loader != null && loader.isCancelled() == true || expander != null && expander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A null playlist without cancellation means loadPlaylist left a reason in
                        // status, such as STALE or NOT_FOUND, which receivers get in EXTRA_STATUS.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the playlist kept by an earlier load or expansion.
                final Playlist pl = getLoadedPlaylist();
                if (pl != null) {
                    final String playlistId = pl.id;
                    // All four resource IDs must be supplied; without them getStringArray is
                    // called with 0, which names no resource.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, so saving can be requested with a null
                    // name; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!EMPTY_STRING.equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Expand the list
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion started ends the job without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so onStartCommand and onDestroy
                            // can cancel the builder while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResourceId);
                                final String[] titles = res.getStringArray(titlesResourceId);
                                final String[] descriptions = res.getStringArray(descriptionsResourceId);
                                final String[] types = res.getStringArray(typesResourceId);
                                // A local copy keeps all following calls on one builder even if
                                // the volatile field is reassigned.
                                final Playlist.PlaylistBuilder builder = expander;
                                // The builder gets the id and name through its constructor; the
                                // remaining metadata is copied here from the source playlist.
                                builder.title = pl.title;
                                builder.author = pl.author;
                                builder.description = pl.description;
                                builder.artwork = pl.artwork;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, types)
                                                        .build();
                            }
                        }
                    }
                    // Checked before the result so that a build which returned after a cancel
                    // request is reported as cancelled, not as expanded.
                    if (expander != null && expander.isCancelled() == true) { // Expansion was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Uses pl, the playlist before expansion, before the static field is
                        // replaced with the expanded one.
                        AudioService.removeFromCache(pl); // Remove the old (non-expanded) playlist from the cache
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs after the expanded broadcast; status then moves on to SAVING and
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) { // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is loaded or the filename is null or empty, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand();
            }
        }
    }

    // Load a saved playlist; it is stale if older than maxAgeMillisecs (zero or less means no limit).
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh storage object per load, kept in the field so a cancel request can mark this
        // particular load.
        loader = new Playlist.Storage();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Neither a cancelled nor a failed load changes the status here; the caller checks
                // cancellation itself.
                if (!loader.isCancelled() && !loader.hasFailed()) { // Skip if loading was cancelled or failed
                    final long playlistAgeMillisecs = now - loader.timestamp;
                    // Fresh when there is no limit, or the age lies in 0..max. Example: now
                    // 100,000, timestamp 40,000, max 86,400,000 gives age 60,000, so fresh; a
                    // timestamp after now gives a negative age and counts as stale unless max is 0
                    // or less.
                    if (maxAgeMillisecs <= 0 || playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.addToCache(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !EMPTY_STRING.equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING keeps onDestroy from cancelling this
            // write.
            loader = new Playlist.Storage(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Set only after save returns without throwing, so SAVED means the write
                    // completed.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Save globally what the PlaylistManager is doing right now. Stored in shared preferences */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value; this runs on the worker thread, where blocking is acceptable.
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; valueOf needs the stored name to match a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) ==PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers avoid starting a load or expansion while one is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent for this service that loads the given playlist file regardless of its age.
     * @param context The context starting the service
     * @param filename The file to load
     * @return The new intent to start
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicitly targets this service, with the action set so onHandleIntent takes the load
        // branch.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio474211_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero takes the maxAgeMillisecs <= 0 branch in loadPlaylist, so the file is loaded
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // Load the whole thing no matter how old it is
        return intent;
    }

    /**
     * Sends a local error broadcast with the current status.
     * @param filename Added to the broadcast if not null
     * @param playlistId Added to the broadcast if not null
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is the only reason receivers get, so setStatus must be called before
        // each broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Actions this intent service will handle */
    public final static String ACTION_LOAD = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.action.CANCEL";

    /** Broadcast results to whoever asks */
    public final static String BROADCAST_PLAYLIST_LOADED = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.ERROR";

    /** Input extras */
    public final static String EXTRA_FILENAME = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; zero or less disables the age check.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is empty.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Output extras */
    public final static String EXTRA_PLAYLIST_ID = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name(), which receivers can turn back with valueOf.
     */
    public final static String EXTRA_STATUS = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.STATUS";

    /** Name of the shared preferences holding the status */
    private final static String PREFS_NAME = "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager";

    /**
     * Compared against filenames so that empty names are rejected like null ones.
     */
    private final static String EMPTY_STRING = "";

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use
     * a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.";
    }

}
