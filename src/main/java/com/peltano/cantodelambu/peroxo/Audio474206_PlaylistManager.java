/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step records
 * its progress as a PlaylistStatus. setStatus keeps that status in a field and also persists it to
 * private shared preferences, so the static helpers such as getStatus and isLoadingOrExpanding can
 * read it from any context. A successful load or expand replaces the static currentPlaylist, which
 * later expand and save requests read, so an expand needs an earlier load or setCurrentPlaylist
 * call. Cancel requests are handled on the main thread in onStartCommand, which sets volatile
 * flags that the worker checks after loading or building.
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

public class Audio474206_PlaylistManager
extends IntentService {
    private static final String ACTION_CANCEL;
    private static final String ACTION_EXPAND;
    private static final String ACTION_LOAD;
    private static final String ACTION_PREFIX;
    private static final String ACTION_SAVE;
    private static final String EXTRA_DESCRIPTIONS_RESID;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_FILES_RESID;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_PREFIX;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_TITLES_RESID;
    private static final String EXTRA_TRACK_TYPES_RESID;
    private static final String PREFS_NAME;
    private static final String NOTIFICATION_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String NOTIFICATION_ERROR;
    private static final String NOTIFICATION_PLAYLIST_EXPANDED;
    private static final String NOTIFICATION_PLAYLIST_LOADED;
    private static final String NOTIFICATION_PLAYLIST_NOT_LOADED;
    private static final String NOTIFICATION_PLAYLIST_SAVED;
    /**
     * Static, so it is shared by every instance and by the static accessors, and it outlives the
     * service instance that set it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel request in onStartCommand on the main thread and read by onHandleIntent
     * on the worker thread, hence volatile; it is never cleared within an instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcast;
    /**
     * Replaced on each load and save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the latest status, read by broadcastError and the not-loaded broadcast;
     * the persisted copy may still hold a status left by an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static {
        ACTION_PREFIX = "com.example.musicapp.player.Audio474206.PlaylistManager.";
        // Extras use a prefix without the Audio474206 segment that actions carry, so senders and
        // receivers must use these constants rather than rebuild the names.
        EXTRA_PREFIX = "com.example.musicapp.player.PlaylistManager.";
        PREFS_NAME = "com.example.musicapp.player.Audio474206.PlaylistManager";
        ACTION_LOAD = String.valueOf(ACTION_PREFIX) + "action.LOAD";
        ACTION_EXPAND = String.valueOf(ACTION_PREFIX) + "action.EXPAND";
        ACTION_SAVE = String.valueOf(ACTION_PREFIX) + "action.SAVE";
        ACTION_CANCEL = String.valueOf(ACTION_PREFIX) + "action.CANCEL";
        EXTRA_FILENAME = String.valueOf(EXTRA_PREFIX) + "extra.FILENAME";
        EXTRA_MAX_AGE_MILLISECS = String.valueOf(EXTRA_PREFIX) + "extra.MAX_AGE_MILLISECS";
        EXTRA_FILES_RESID = String.valueOf(EXTRA_PREFIX) + "extra.FILES_RES_ID";
        EXTRA_TITLES_RESID = String.valueOf(EXTRA_PREFIX) + "extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RESID = String.valueOf(EXTRA_PREFIX) + "extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RESID = String.valueOf(EXTRA_PREFIX) + "extra.TRACK_TYPES_RES_ID";
        EXTRA_PLAYLIST_ID = String.valueOf(EXTRA_PREFIX) + "extra.PLAYLIST_ID";
        EXTRA_SAVE_AFTER_EXPANDING = String.valueOf(EXTRA_PREFIX) + "extra.SAVE_AFTER_EXPANDING";
        EXTRA_STATUS = String.valueOf(EXTRA_PREFIX) + "extra.STATUS";
        // Broadcast actions share ACTION_PREFIX with the request actions, which getActionPrefix
        // exposes to other classes.
        NOTIFICATION_PLAYLIST_LOADED = String.valueOf(ACTION_PREFIX) + "broadcast.PLAYLIST_LOADED";
        NOTIFICATION_PLAYLIST_NOT_LOADED = String.valueOf(ACTION_PREFIX) + "broadcast.PLAYLIST_NOT_LOADED";
        NOTIFICATION_PLAYLIST_EXPANDED = String.valueOf(ACTION_PREFIX) + "broadcast.PLAYLIST_EXPANDED";
        NOTIFICATION_PLAYLIST_SAVED = String.valueOf(ACTION_PREFIX) + "broadcast.PLAYLIST_SAVED";
        NOTIFICATION_ERROR = String.valueOf(ACTION_PREFIX) + "broadcast.ERROR";
    }

    public Audio474206_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio474206_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The status name tells receivers which step failed; file name and playlist id are added only
     * when non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(NOTIFICATION_ERROR);
        intent.addCategory(NOTIFICATION_CATEGORY);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != fileName) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcast.sendBroadcast(intent);
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an IOException;
     * the last three set a status, while cancellation and hasFailed leave it at LOADING.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAge) {
        this.loader = new Playlist.Storage();
        Playlist playlist = null;
        if (null != this.loader) {
            try {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isCancelled()) return null;
                if (this.loader.hasFailed()) return null;
                // Example: now 1000, stored timestamp 400, maxAge 500 gives age 600, which is
                // above 500, so STALE; a timestamp later than now gives a negative age and is also
                // STALE; maxAge 0 or less skips the check entirely.
                long age = now - this.loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Only a playlist that passed the age check is built, marked FRESH and added to
                // the AudioService cache.
                playlist = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.addToCache(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return playlist;
    }

    private void savePlaylistFile(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
        // broadcast. An IOException from save ends the same way.
        if (null != playlist && null != fileName && !"".equals(fileName)) {
            // SAVING is set only once the arguments are valid; the success path then replaces it
            // with SAVED.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.Storage(playlist);
            if (null == this.loader) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries only the file name, not the playlist id.
                Intent intent = new Intent();
                intent.setAction(NOTIFICATION_PLAYLIST_SAVED);
                intent.addCategory(NOTIFICATION_CATEGORY);
                intent.putExtra(EXTRA_FILENAME, fileName);
                this.localBroadcast.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Writes the field first, then commits to preferences; commit writes synchronously, so the
     * stored status is in place before the broadcast that follows the call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null == sharedPreferences) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (null == editor) return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            if (!sharedPreferences.contains("STATUS")) return playlistStatus;
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            return playlistStatus;
        }
        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylistFile tests age only when
     * maxAge is above 0; an intent without this extra gets the 86400000 ms (24 hours) default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio474206_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (Audio474206_PlaylistManager.getStatus(contextWrapper) != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    /**
     * True for LOADING or EXPANDING, read from the persisted status so any context can ask.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio474206_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING) return true;
        if (playlistStatus != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio474206_PlaylistManager.getStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING) return true;
        if (playlistStatus != PlaylistStatus.EXPANDING) return false;
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, because every result path sends
        // through it.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save not yet finished is marked cancelled unless the status is SAVING. The
        // builder is cancelled if it is pending or running.
        if (this.status != PlaylistStatus.SAVING) {
            if (null != this.loader) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.Storage.State.CANCELLED;
                }
            }
        }
        // cancel() makes isCancelled true, which the expand branch checks after build to report
        // CANCELLED_EXPANDING.
        if (null != this.playlistBuilder) {
            if (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning()) {
                this.playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored with no status change or broadcast.
        if (null == intent) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so a null or empty name moves the status from
            // LOADING to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (null == fileName) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if ("".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            Playlist playlist = this.loadPlaylistFile(fileName, maxAge);
            // Any of the three cancel signals wins over a loaded result; a cancelled builder left
            // from an earlier expand in the same instance also counts.
            if (this.cancelled
                    || (null != this.loader && this.loader.isCancelled())
                    || (null != this.playlistBuilder && this.playlistBuilder.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // The status is FRESH here, so receivers get the file name and playlist id but no
            // status extra.
            if (null != playlist) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(NOTIFICATION_PLAYLIST_LOADED);
                loadedIntent.addCategory(NOTIFICATION_CATEGORY);
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.localBroadcast.sendBroadcast(loadedIntent);
                return;
            }
            // The status extra here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
            // the loader reported failure without an exception.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(NOTIFICATION_CATEGORY);
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            this.localBroadcast.sendBroadcast(notLoadedIntent);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // The static is read once, so every later step uses the same playlist even if
            // setCurrentPlaylist runs meanwhile.
            Playlist current = currentPlaylist;
            if (null == current) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            // Callers must pass all four array ids; getStringArray throws
            // Resources.NotFoundException for an id naming no array, such as the default 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a null file name with the flag set gives true, so the expanded playlist
            // goes to savePlaylistFile with null and ends in ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expanded = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, current.id);
                return;
            } else if (null != current) {
                Resources resources = this.getResources();
                if (null != resources) {
                    // Stored in the field so a cancel in onStartCommand or onDestroy can reach the
                    // builder while addTracks or build runs.
                    this.playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.name);
                    if (null != this.playlistBuilder) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.playlistBuilder;
                        builder.description = current.description;
                        builder.title = current.title;
                        builder.author = current.author;
                        builder.artwork = current.artwork;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during building is reported even when build still returned a playlist.
            if (null != this.playlistBuilder) {
                if (this.playlistBuilder.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
            }
            // The old playlist leaves the AudioService cache and the expanded one becomes current,
            // but it is not added to the cache here.
            if (null != expanded) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.removeFromCache(current);
                if (null != expanded) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(NOTIFICATION_CATEGORY);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    this.localBroadcast.sendBroadcast(expandedIntent);
                }
                // The save that follows replaces EXPANDED with SAVED or ERROR_SAVING and sends its
                // own broadcast after the expanded one.
                if (saveAfterExpanding) {
                    this.savePlaylistFile(expanded, fileName);
                    return;
                }
                return;
            }
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
        }
        // Any other action ends here, including the ACTION_CANCEL intent that super.onStartCommand
        // still queues.
        if (!ACTION_SAVE.equals(action)) return;
        this.setStatus(PlaylistStatus.SAVING);
        // Saves whatever is current; a null current playlist or a missing file name ends in
        // ERROR_SAVING with an error broadcast.
        this.savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != this.loader) {
                    this.loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (null != this.playlistBuilder) {
                    this.playlistBuilder.cancel();
                }
                // stopSelf asks the system to destroy the service, which runs onDestroy and its
                // own cancel checks.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
