package com.peltano.cantodelambu.peroxo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// A service that downloads streams in the background and manages the Audio Cache.
public class AudioCacheService extends Service implements AudioCacheObserver {
    //region Local Variables

    //region Variables

    //region Static Map Variables
    // Cache maps by file name. Static so that they outlive the service instance.
    private static Map<String, AudioCacheMap> cacheMaps = null;
    //endregion

    //region Receivers
    LocalBroadcastManager broadcastManager;

    // Audio cache saver broadcast receiver
    private AudioCacheSaverReceiver saverReceiver;

    // Audio cache loader broadcast receiver
    private AudioCacheLoaderReceiver loaderReceiver;

    // Downloader broadcast receiver
    private FileDownloaderReceiver downloaderReceiver;

    // Updater broadcast receiver
    private AudioCacheUpdaterReceiver updaterReceiver;
    //endregion

    //region Status Variables
    //region current/queued (Instance) File names
    // Current file name
    private String currentFile = "";

    // Queued file name
    private String queuedFile = "";

    // File names currently being saved / loaded
    private String savingFile;

    /**
     * savingFile and loadingFile are null until onCreate registers the receivers, and empty after
     * that. An empty value means nothing is in progress. Comparing a non-empty name with null or
     * empty is false, so neither blocks a request.
     */
    private String loadingFile;
    //endregion

    //region lastSaveTime/lastChangeTime
    // Timestamp of last successful save - used to figure out if we need to save again
    private long lastSaveTime;

    // Timestamp of last change in cache map - used to figure out if we need to save again
    private long lastChangeTime;
    //endregion

    //region AudioCache map and listeners
    // Listener for audio cache map updates.
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onItemDeleted(String key, String path, boolean success) {
            // When we delete an item, broadcast whether we successfully deleted it or not.
            if (success)
                broadcastDeleted(key, path);

            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    // Instance cache map.
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    //endregion

    // Listener for status updates.
    private AudioCacheObserver.StatusListener statusListener = new AudioCacheObserver.StatusListener() {
        @Override
        // When an item's status changes, broadcast and relay the status.
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Every status change counts as a modification. saveIfChanged and saves requested with
            // ONLY_IF_CHANGED depend on this timestamp.
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status change.
            Intent statusIntent = new Intent();
            // LocalBroadcastManager delivers only to receivers registered in this process.
            statusIntent.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by enum name, so CacheState.valueOf turns it back into the
            // constant.
            statusIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.STATUS", status.name());
            statusIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);

            // The status is relayed after the broadcast, and only if a listener is set.
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    //endregion

    //region Download Notification-Related Variables
    // Number of active downloads. This is used to determine when to
    // end the foreground service.
    private int activeDownloads;

    // Set of pending downloads. This is used to control activeDownloads.
    private Set<String> pendingDownloads;

    // Notification builder - created once, to minimize amount of
    // recreated objects.
    private NotificationCompat.Builder notificationBuilder;

    // Notification manager - created once
    private NotificationManager notificationManager;
    //endregion

    //endregion

    // Optional listener that status updates are relayed to.
    private AudioCacheObserver.StatusListener listener;

    //endregion

    //region Event Handlers

    //region Startup/Shutdown
    @Override
    public void onCreate() {
        super.onCreate();

        // region Register Receivers
        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels are needed on Android Oreo or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one given to the notification builder.
            // On API 26 and later, a notification for a missing channel is not shown.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Create a low-priority notification channel so that we can start the
            // foreground service.
            NotificationChannel chan = new NotificationChannel("audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            // The channel is kept off the lock screen, with no badge, lights or vibration.
            // IMPORTANCE_LOW also plays no sound.
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            // Creating a channel that already exists does not change its importance, so repeating
            // this on every onCreate keeps the user's settings.
            notificationManager.createNotificationChannel(chan);
        }

        // Create the cache map if we don't have a usable one yet, then attach the status listener
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapListener);
        // The status listener is attached once the map exists. From then on every status change
        // marks the cache dirty and is broadcast. switchCache and the merge path reattach it
        // whenever another map becomes active.
        cacheMap.statusListener = statusListener;

        // Listen to the file downloader broadcasts
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the file downloader receiver.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Listen to the audio cache saver broadcasts
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.peltano.cantodelambu.peroxo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.peltano.cantodelambu.peroxo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.peltano.cantodelambu.peroxo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the audio cache saver receiver.
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        // Listen to the audio cache loader broadcasts
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.peltano.cantodelambu.peroxo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.peltano.cantodelambu.peroxo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.peltano.cantodelambu.peroxo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.peltano.cantodelambu.peroxo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the audio cache loader receiver.
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Listen to the audio cache updater's broadcasts
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.peltano.cantodelambu.peroxo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.peltano.cantodelambu.peroxo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.peltano.cantodelambu.peroxo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register the audio cache updater.
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    //endregion

    //region Intents

    //region onStartIntent
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatch based on the action.
        String action = intent.getAction();
        // START only needs the service to be running. The empty statement closes this branch so
        // the later else-if checks are skipped.
        if (action.equals("com.peltano.cantodelambu.peroxo.AudioCache.action.START"));

            // Cache saving
        else if (action.equals("com.peltano.cantodelambu.peroxo.AudioCache.action.SAVE_CACHE")) {
            // Get associated file name
            String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

            // If we don't have a valid file name specified, fall back to the current file
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            // Check if we should only save when the cache has changed
            boolean saveonlyifchanged = intent.getBooleanExtra(
                    "com.peltano.cantodelambu.peroxo.extra.ONLY_IF_CHANGED", false);

            // Without ONLY_IF_CHANGED the save is unconditional.
            if (!saveonlyifchanged || isChanged()) saveCache(fileName);
        }

        // Cache loading
        else if (action.equals("com.peltano.cantodelambu.peroxo.AudioCache.action.LOAD_CACHE")) {
            // Get associated file name
            String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

            // If we don't have a valid file name specified, fall back to the current file
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;

            // When neither the extra nor currentFile supplies a name, startLoad does nothing.
            startLoad(fileName);
        }

        // Item setting - nothing to do
        else if (action.equals("com.peltano.cantodelambu.peroxo.AudioCache.action.SET_ITEM")) {
            ;
        }

        // Downloading
        else if (action.equals("com.peltano.cantodelambu.peroxo.AudioCache.action.DOWNLOAD")) {
            // Get associated filename
            String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI");

            // Check if we're overwriting or not
            boolean overwrite = intent.getBooleanExtra("com.peltano.cantodelambu.peroxo.extra.OVERWRITE", false);

            // Check if we should autoplay
            boolean autoplay = intent.getBooleanExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY", false);

            // Get the autoplay
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoplay, autoplayIntent);
        }

        // Cache entry deletion
        else if (action.equals("com.peltano.cantodelambu.peroxo.AudioCache.action.DELETE")) {
            // Get associated filename
            String from_uri = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI");

            deleteFromCache(from_uri);
        }

        // Don't restart the service if it gets killed
        return START_NOT_STICKY;
    }
    //endregion

    //region Cache handling
    private void saveIfChanged() {
        // If the cache has changed since last save, save it
        if (isChanged()) {
            System.currentTimeMillis();
            // This saves under currentFile; with no current file, startSave does nothing.
            startSave(currentFile, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        // The saver intent carries only the file name. The map itself is registered in the static
        // registry under that name before the saver starts.
        startSave(fileName, cacheMap);
    }

    // Starts saving the current cache map
    private void startSave(String fileName, AudioCacheMap sourceMap) {
        // Only create an intent to save cache if we have a file name, we have a map, and
        // aren't already saving the same file.
        if (fileName != null && fileName.length() > 0 && sourceMap != null
                && !fileName.equals(savingFile)) {
            // Create an intent to save the cache to the cache file
            Intent cacheSave = new Intent(this, AudioCacheSaver.class);

            // Put the cache map in the general map for later retrieval
            putCacheMap(fileName, sourceMap);

            // Put the file name to save in the AudioCacheSaver's queue
            cacheSave.putExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME", fileName);
            // This is recorded before the saver starts. A second request for the same file is then
            // ignored until a SAVED, CANCELLED or ERROR broadcast for it clears savingFile.
            savingFile = fileName;

            // ContextCompat calls startForegroundService on API 26 and later and startService
            // before that. On 26 and later the started service must call startForeground within
            // the system's time limit.
            ContextCompat.startForegroundService(this, cacheSave);
        }
    }

    // Perform the actual load.
    final void startLoad(String fileName) {
        // Don't (re)load if the same file is already being loaded
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            // Create an intent to load the cache from the cache file
            Intent cacheLoad = new Intent(this, AudioCacheLoader.class);

            // Put the file name to load in the AudioCacheLoader's queue and start it
            cacheLoad.putExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME", fileName);
            // A second request for the file being loaded is ignored until loadingFile is cleared.
            // That happens on LOADED for the current file, or on CANCELLED, FILE_NOT_FOUND or
            // ERROR for this name.
            loadingFile = fileName;
            startService(cacheLoad);

            // If we just loaded the queued file, clear it to avoid further overwriting
            if (fileName.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null map removes the entry instead, and
     * null or empty names are ignored. The registry is static, so entries survive this service
     * instance.
     */
    public static void putCacheMap(String fileName, AudioCacheMap sourceMap) {
        if (fileName != null && fileName.length() > 0) {
            // Create the cache maps if needed
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cacheMaps != null) {
                // If the source map exists, save it. Otherwise get rid of that file name's entry
                // from the map, because we probably don't have an active map for it.
                if (sourceMap != null) cacheMaps.put(fileName, sourceMap);
                else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;

        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(fileName);

        return map;
    }

    //region mergeAndDelete
    public final void mergeAndDelete(String fileName) {
        // Start loading and merging the cache data if we have a valid file name
        if (fileName.length() > 0) {
            // Check whether the file was previously marked as not found
            boolean cache_notfound = false;
            if (fileName.length() > 0) {
                // markNotFound writes the same preferences file with the
                // same notfound_ prefix. Nothing in this class clears the flag, so a marked file
                // is skipped by every later call.
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    cache_notfound = prefs.getBoolean("notfound_" + fileName,
                            false);
            }

            // If the file actually exists and we're not working with the currently
            // selected file, start loading it.
            if (!cache_notfound && !fileName.equals(currentFile)) {
                // Create an intent to load the cache from the cache file
                Intent cacheLoad = new Intent(this, AudioCacheLoader.class);

                // Put the file name to load in the AudioCacheLoader's queue and set the
                // flag that we're merging as well
                cacheLoad.putExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME", fileName);
                // With this flag, the loader's LOADED takes the merge branch instead of switching,
                // FILE_NOT_FOUND marks the file as not found, and ERROR is ignored. loadingFile is
                // not set here, so this load never blocks a regular startLoad.
                cacheLoad.putExtra("com.peltano.cantodelambu.peroxo.extra.MERGE_AND_DELETE", true);
                startService(cacheLoad);
            }
        }
    }
    //endregion

    public final void switchTo(String fileName) {
        // If we have a valid file name, perform the switch
        if (fileName.length() > 0) {
            // Check for map - if we don't have one, we don't need to worry about saving or
            // restart it with the old map
            boolean merge = false;

            // With no active map there is nothing to keep, so the switch goes straight to
            // switchCache without merging. Switching to the file that is already current returns
            // early, without saving or loading.
            if (cacheMap != null) {
                // If we're not switching ACTUALLY, get out of here - no harm done!
                if (fileName.equals(currentFile)) return;

                // Before leaving a named file, its map is registered under that name so switching
                // back reuses it, and a save is started. An empty current file has no name to save
                // under.
                if (currentFile != null && currentFile.length() > 0) {
                    // We have an old map to restart with - put the current map in with the old file name,
                    // so we can restart with it.
                    putCacheMap(currentFile, cacheMap);

                    // Also save a copy of the cache to the old file name
                    // IMPORTANT NODE: ONLY DO THIS WHENEVER WE HAVE A NON-EMPTY CURRENT FILE!!!!!!!!!!!!!!!!
                    saveCache(currentFile);

                } else {
                    // If we have no current file to save and we have a map, then we need to preserve
                    // the current map and send it over to the new map, since we're starting over
                    // with a blank new file name
                    merge = true;
                }
            }

            // merge is true only when a map exists and no file was current. The merge then happens
            // only if a map is already registered for fileName; a new map starts empty.
            switchCache(fileName, merge);
        }
    }

    // Switch the current cache to the specified file name.
    private void switchCache(String fileName, boolean mergeCache) {
        // Maybe we already have this map available? If so, then reuse it.
        AudioCacheMap map = getCacheMap(fileName);
        // A map already registered under this name is reused as is. Only a name with no registered
        // map gets a new map and a file load.
        if (map == null) {
            // No cache map, just reinitialize and start over with the new map
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            // The map is registered before the load starts, so getCacheMap for this name returns
            // the same object the listeners are attached to.
            putCacheMap(fileName, cacheMap);

            // Start loading the cache from the cache file
            startLoad(fileName);

        } else {
            // Reconnect the audio cache to the map, and vice versa
            map.deleteListener = mapListener;
            // Maps in the static registry outlive service instances, and onDestroy detaches both
            // listeners. A reused map must therefore get this instance's listeners before it
            // becomes the active map.
            map.statusListener = statusListener;

            // If we have to merge the maps, do it now
            if (mergeCache && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);

            // The registered map replaces the active one. The previous map stays in the registry
            // only if switchTo put it there under its own name.
            cacheMap = map;
        }

        // Change the current file name
        currentFile = fileName;
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change or a load sets
     * lastChangeTime. lastSaveTime moves only when the saver confirms the file being saved.
     */
    private boolean isChanged() {
        // The cache has changed if it was modified after the most recent save.
        return lastChangeTime > lastSaveTime;
    }
    //endregion

    //region Download/Upload
    private void addPending(String key) {
        // The set is created on first use and dropped again when it empties.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(key);
    }

    /**
     * A null set or a null key both mean not pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * One builder serves every download. Each call overwrites the content text and progress, so
     * the last caller's values are shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Return or create the notification builder first
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key that is already pending returns true without a second request, so repeated
        // requests never start parallel downloads of the same URI.
        boolean success = false;

        // If we're pending, then 'success' is returned but no further operation completes
        if (isPending(from)) success = true;

        else {
            // Without a map or a key, nothing is queued and false is returned.
            if (cacheMap != null && from != null && from.length() > 0) {
                // Don't re-download unless overwriting is specified but first, perform
                // a quick check on whether there is a file that can be loaded locally...
                if (!overwrite && cacheMap.isCached(from)) {
                    // If the file exists
                    String cache_path = cacheMap.getPath(from);
                    File cache_file = new File(cache_path);
                    // isCached alone is not enough; the file must still exist on disk. Otherwise
                    // the download goes ahead.
                    if (cache_file.exists()) {
                        // Already downloaded, consider it done
                        success = true;

                        // Set the download state to ready
                        cacheMap.setState(from, CacheItem.CacheState.READY);

                        // An existing file is reported as ALREADY_IN_CACHE rather than DOWNLOADED,
                        // with the existing path in TO_PATH.
                        Intent statusIntent = new Intent();
                        statusIntent.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.ALREADY_IN_CACHE");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI", from);
                        statusIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.TO_PATH", cache_path);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                }

                // If we are overwriting, or cache item wasn't found, or the item isn't complete,
                // continue with the download process
                if (!success) {
                    // While offline, the state is left unchanged and false is returned.
                    if (NetworkStatus.isConnected()) {
                        // Update the file status to queued
                        cacheMap.setState(from, CacheItem.CacheState.QUEUED);

                        // Download the specified file - first, let's prepare the destination folder to
                        // prevent possible file I/O errors due to a missing folder
                        new File(cacheMap.getDirectory()).mkdirs();

                        // Check the file that best corresponds to the original URI
                        String cache_file_name = cacheMap.getCacheFileName(from);

                        // ...and save the file name in the map
                        cacheMap.setFileName(from, cache_file_name);

                        // ...then download to the corresponding cache file name
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI", from);
                        downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.TO_PATH", cacheMap.getPath(from));
                        downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY", autoplay);
                        // This tags the download with the file that is current now. The receiver
                        // compares the tag with currentFile when broadcasts arrive.
                        downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null)
                            downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY_INTENT", autoplayIntent);

                        // Ask the downloader not to overwrite
                        downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.OVERWRITE", false);

                        // Add a list of interdicted MIME-TYPES
                        ArrayList<String> unacceptableTypes = new ArrayList<String>();
                        unacceptableTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.peltano.cantodelambu.peroxo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                        // Start the download service
                        startService(downloadIntent);
                        // True here only means the request was sent. The outcome arrives later as
                        // a downloader broadcast. Marking the key pending absorbs duplicates until
                        // a completion, cancellation or error removes it.
                        success = true;

                        // If we're starting a download service, add to the
                        // pending downloads
                        addPending(from);

                        // Create notification builder & status notification
                        final Notification notification = getNotificationBuilder()
                                .setContentText("").build();

                        // Count the download and keep the service in the foreground
                        activeDownloads++;
                        // Each download that is started is counted here and shown in the
                        // foreground. Progress broadcasts update the same notification id, and
                        // stopForeground(true) removes it when the count reaches 0.
                        startForeground(R.id.audio_download_notification, notification);
                    }
                }
            }
        }

        // Return flag
        return success;
    }

    // Cancels a specified download.
    public final void cancelDownload(String from) {
        if (cacheMap != null && from != null && from.length() > 0) {
            // Only QUEUED or DOWNLOADING items are cancelled. Other states and untracked keys are
            // left alone.
            CacheItem.CacheState state = cacheMap.getState(from);

            // If we're cancelling something that we should not...or is not really there,
            // forget about it and don't do anything else
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // Cancel the download. Use the from URI to indicate what to cancel
                Intent cancelIntent = new Intent("com.peltano.cantodelambu.peroxo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI", from);
                cancelIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteFromCache(String from_uri) {
        boolean success = false;

        if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
            // Deletion is attempted only while NetworkStatus reports a connection. Otherwise false
            // is returned and the file stays.
            if (NetworkStatus.isConnected()) {
                if (cacheMap.isCached(from_uri)) {
                    final String path = cacheMap.getPath(from_uri);

                    if (path != null && path.length() > 0) {
                        // If the file exists, delete it
                        File file_to_delete = new File(path);
                        // The file is deleted through FileDeleter, and the map is updated in its
                        // callback only on success. A failure is broadcast as an error.
                        if (file_to_delete.exists()) {
                            FileDeleter fd = new FileDeleter(
                                    new FileDeleter.DeleteCallback() {
                                        // Invalidate the cache file path
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // If we successfully deleted the local file:
                                            // 1) Remove it from the key-value map
                                            // 2) Set the file status to ready
                                            if (success) {
                                                cacheMap.setCached(from_uri, false);
                                                // A deleted item goes back to READY with its cached
                                                // flag cleared.
                                                cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                                                broadcastDeleted(from_uri, path);
                                            } else
                                                broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, path));

                                        }
                                    });
                            fd.execute(path);
                        } else {
                            // File does not exist - so technically, it's already deleted
                            cacheMap.setCached(from_uri, false);
                            // A missing file counts as already deleted. The entry is uncached and
                            // set to READY without a DELETED broadcast.
                            cacheMap.setState(from_uri, CacheItem.CacheState.READY);
                        }
                    }
                    // True means the item was cached, even if the deletion is still running or the
                    // path was empty.
                    success = true;
                }
            }
        }

        return success;
    }
    //endregion

    //region Broadcasts (aka Intents)
    //region Loader broadcasts
    final void broadcastDownloaded(String from_uri, String cache_file_name) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI", from_uri);
        downloaded.putExtra("com.peltano.cantodelambu.peroxo.extra.TO_PATH", cache_file_name);
        broadcastManager.sendBroadcast(downloaded);
    }

    // Broadcast that a file has been loaded.
    final void broadcastLoaded(String fileName) {
        // Create a broadcast telling a file has been loaded.
        final Intent broadcast = new Intent();
        broadcast.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcast that a file operation has been cancelled.
    final void broadcastCancelled(String fileName) {
        // Create a broadcast telling a file operation has been cancelled.
        final Intent broadcast = new Intent();
        broadcast.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
    //endregion

    //region Deletion broadcasts
    final void broadcastDeleted(String uri, String path) {
        // Create a broadcast telling a file has been deleted
        final Intent broadcast = new Intent();
        broadcast.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI", uri);
        broadcast.putExtra("com.peltano.cantodelambu.peroxo.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }
    //endregion

    //region Error broadcasts
    final void broadcastError() {
        // Create an intent for an Error broadcast
        Intent intent = new Intent();
        intent.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra.
        intent.putExtra("com.peltano.cantodelambu.peroxo.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * key goes in FILE, and the readable text goes in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String key, String message) {
        // Create an intent for an Error broadcast
        Intent intent = new Intent();
        intent.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peltano.cantodelambu.peroxo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.peltano.cantodelambu.peroxo.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * apply writes to disk in the background, but it updates the in-memory value at once. A later
     * mergeAndDelete in this process already sees the flag.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Get a preferences editor
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    //endregion
    //endregion

    //region Maintenance Code
    @Override
    public void onDestroy() {
        // region Unregister Receivers
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no broadcast arrives while the map is being
            // detached.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cacheMap is nulled, because startSave needs the map and registers
        // it under currentFile.
        saveIfChanged();

        // Unregister and null the cache map and the listener
        if (cacheMap != null) {
            // The map may stay in the static registry after this instance is gone. Detaching the
            // listeners stops it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // So are the maps that switchTo registered under the files left before.
        if (cacheMaps != null)
            for (AudioCacheMap map : cacheMaps.values())
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(AudioCacheService.this);
    }
    //endregion

    //region Update Handling
    //region Insert

    //region FileDownloaderReceiver
    // File downloader broadcast process.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME carries the file that was current when the download was
            // requested. If the files have been switched since, the broadcast is still handled
            // when the active map tracks the key.
            boolean isCurrentFile = fileName != null && fileName.equals(currentFile);

            //region Downloading
            // Intercept downloads.
            if ("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI");
                // Marking the key pending here means later completion broadcasts for it also
                // decrement the counter.
                if (key != null && key.length() > 0)
                    // We got a valid key
                    if (isCurrentFile || cacheMap.isTracked(key)) {
                        String filename = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.TO_PATH");

                        // Updates the downloading propagation of the specified file.
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);

                        // First, add it to the pending downloads.
                        addPending(key);

                        // Broadcast that we are downloading.
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.TO_PATH", filename);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
            }
            //endregion

            //region Downloaded
            //...which means we get downloaded!
            else if ("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrentFile || cacheMap.isTracked(key))) {
                    String filename = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.TO_PATH");

                    // Updates the download status of the specified file.
                    cacheMap.setCached(key, true);
                    // Cached is set before the state change, so anything reacting to DOWNLOADED
                    // finds the item cached.
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY", false);

                    // If we need to autoplay, then we send the PendingIntent.
                    if (autoplay) {
                        // Retrieve the pending Intent from the bundle
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY_INTENT");

                        // If send throws CanceledException, autoplay is skipped and the download
                        // still counts as done.
                        if (autoplayIntent != null) {
                            try {
                                // Show app and start playing!
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ;
                            }
                        }
                    }

                    // Check if we have to update the overall count of active downloads
                    boolean updatecounter = isCurrentFile || isPending(key);

                    // If we have no more pending downloads, delete the pendings list
                    if (pendingDownloads != null) {
                        // isPending must be read before this removal, as updatecounter does above.
                        // Afterwards it would be false and the counter would not be decremented
                        // for a file that is not current.
                        pendingDownloads.remove(key);
                        // An empty set is dropped; isPending and addPending both handle null.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // And now broadcast we downloaded!
                    broadcastDownloaded(key, filename);

                    // Check if we have to update the counter
                    if (updatecounter) {
                        // Decrement the active downloads - if we need nothing else or no
                        // services are active, end service.
                        activeDownloads--;
                        // The counter is clamped at 0 so extra completion broadcasts cannot drive
                        // it negative. Example: two downloads start and the count is 2. The first
                        // finishes, the count is 1 and the notification stays. The second
                        // finishes, the count is 0, the cache is saved if changed, and
                        // stopForeground(true) removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download belongs to another cache file - let the updater record it there
                if (!isCurrentFile) {
                    // Downloads requested under another cache file are handed to the
                    // AudioCacheUpdater so that file's cache records them. This runs even when the
                    // branch above already handled a tracked key.
                    String cache_file_name = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.TO_PATH");

                    if (fileName != null && !fileName.isEmpty()
                            && key != null && !key.isEmpty()
                            && cache_file_name != null && !cache_file_name.isEmpty()) {
                        Intent audioCacheUpdaterIntent = new Intent("com.peltano.cantodelambu.peroxo.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copying all the downloader extras carries AUTOPLAY and AUTOPLAY_INTENT
                        // with the request. The three extras set afterwards override any of the
                        // same name.
                        if (intent != null) audioCacheUpdaterIntent.putExtras(intent.getExtras());
                        audioCacheUpdaterIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.AUDIO_CACHE_FILENAME", fileName);
                        audioCacheUpdaterIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.KEY", key);
                        audioCacheUpdaterIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.PATH", cache_file_name);

                        // The updater is started as a foreground service, so on API 26 and later
                        // it must call startForeground itself.
                        ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdaterIntent);
                    }
                }
            }
            //endregion

            //region Progress
            // Updates the download notification with the progress of the specified file.
            else if ("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI");
                // Progress reuses the foreground notification id, so it replaces the notification
                // from startForeground instead of adding one. setOnlyAlertOnce keeps the updates
                // silent.
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.isTracked(key))) {
                    // Byte counts are narrowed to int for the progress bar. Missing extras default
                    // to 0.
                    long progress = intent.getLongExtra("com.peltano.cantodelambu.peroxo.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.peltano.cantodelambu.peroxo.extra.TOTAL_BYTES", 0);

                    // Name it!
                    String path = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.TO_PATH");
                    // A missing TO_PATH leaves the notification text empty.
                    String notificationText = "";
                    if (path != null) {
                        // Extract the file name, ignore the path part
                        int slashPos = path.lastIndexOf('/');
                        // A backslash is tried only when there is no forward slash. Examples:
                        // "/a/b/song.mp3" gives "song.mp3", "a\b.mp3" gives "b.mp3", and
                        // "song.mp3" stays whole.
                        if (slashPos < 0) slashPos = path.lastIndexOf('\\');

                        // Use the part after the last slash
                        if (slashPos >= 0) notificationText = path.substring(slashPos + 1);

                            // No slash found, use the whole path
                        else notificationText = path;
                    }

                    // Create notification text & builder
                    final Notification notification = getNotificationBuilder()
                            .setContentText(notificationText).setProgress((int) total, (int) progress, false)
                            .build();

                    // Display service notification
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            //endregion

            //region Cancelled
            // Handles a cancelled download.
            else if ("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI");
                // Only events for the current file, or for a key the active map tracks, update
                // state.
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.isTracked(key))) {
                    // Update the queue for the cancelled download!
                    cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                    // Only decrement counters for the current file or pending downloads.
                    boolean dec = isCurrentFile || isPending(key);

                    // Counters move only for the current file or a pending key. Other tracked keys
                    // just change state.
                    if (dec) {
                        // If we have no more pending downloads, delete the pendings list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        // This uses the same clamp and shutdown as a finished download.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            //endregion

            //region Error
            // Handles a failed download.
            else if ("com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.isTracked(key))) {
                    // Updates the download state.
                    cacheMap.setState(key, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.ERROR_MESSAGE");

                    // Broadcast the error message, or a generic error.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FILE", key);
                        errorIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();

                    // Only decrement counters for the current file or pending downloads.
                    boolean dec = isCurrentFile || isPending(key);

                    if (dec) {
                        // If we have no more pending downloads, delete the pendings list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        // This uses the same clamp and shutdown as a finished download.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            //endregion

        }
    }
    //endregion

    //region AudioCacheLoaderReceiver
    // Audio cache loader broadcast process
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();

            if ("com.peltano.cantodelambu.peroxo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Get the file name from the intent
                String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    // If this file has to be merged and deleted, then let's do it here
                    boolean mergeanddelete = intent.getBooleanExtra(
                            "com.peltano.cantodelambu.peroxo.extra.MERGE_AND_DELETE", false);

                    // Check if we have a merge and delete
                    if (mergeanddelete) {
                        // Flag of whether we mapped the file
                        boolean mapped = false;

                        // Switch to the map for the specified file, if it even exists
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // Merge-and-delete folds the in-memory entries into the map registered
                            // under fileName and makes that the active map. Without a registered
                            // map nothing is merged and nothing is broadcast.
                            AudioCacheMap newmap = getCacheMap(fileName);
                            if (newmap != null) {
                                // Attach our listeners to the new map
                                newmap.deleteListener = mapListener;
                                newmap.statusListener = statusListener;

                                // If the new map is not the current map, merge the current one into it.
                                if (newmap != cacheMap && cacheMap != null)
                                    newmap.merge(cacheMap);

                                // From here the merged map is active. It is also registered under
                                // currentFile, which does nothing while currentFile is empty.
                                cacheMap = newmap;

                                // Put the merged map in under the current file name
                                putCacheMap(currentFile, cacheMap);

                                // Delete the merged cache file
                                File merged = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where openFileOutput writes.
                                String path = merged.getAbsolutePath();

                                // The source file is deleted only if it exists. Either way it is
                                // marked not found and removed from the registry.
                                if (merged.exists()) {
                                    FileDeleter fd = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            });
                                    fd.execute(path);
                                }

                                // We finish up by marking that that file does not exist
                                markNotFound(AudioCacheService.this, fileName);

                                // Remove the map
                                if (cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                // Flag that we mapped
                                mapped = true;
                            }
                        }

                        if (mapped) {
                            // If we're here, we have the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            // LOADED is broadcast only after a registered map was merged.
                            broadcastLoaded(fileName);
                        }
                    }

                    // If the filename is the currently selected file, reselect it to
                    // force the change in paths.
                    else if (fileName.equals(currentFile)) {
                        // Switch to the cache
                        switchCache(fileName, true);

                        // If we just loaded the queued file, clear it to avoid further overwriting
                        if (fileName.equals(queuedFile)) queuedFile = "";

                        // Mark the cache as changed
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast that the file was loaded.
                        broadcastLoaded(fileName);

                        // loadingFile is cleared only here, for the current file. A LOADED
                        // broadcast for any other name leaves it set.
                        loadingFile = "";
                    }
                }
            }

            // We were cancelled
            else if ("com.peltano.cantodelambu.peroxo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Get the file name from the intent
                String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

                // Broadcast that loading was cancelled.
                if (fileName != null && fileName.equals(loadingFile)) {
                    // Cancel broadcasts for a name other than loadingFile are ignored.
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }

                // The requested cache file does not exist.
            } else if ("com.peltano.cantodelambu.peroxo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Get the file name from the intent
                String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

                // A missing merge-and-delete source is remembered so mergeAndDelete skips it
                // later. No error is broadcast for it.
                if (intent.getBooleanExtra("com.peltano.cantodelambu.peroxo.extra.MERGE_AND_DELETE", false)) {
                    // Mark in preferences for future reference
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            // Same thing here.
            else if ("com.peltano.cantodelambu.peroxo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Get the file name from the intent
                String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

                // Broadcast that we had an error.
                if (!intent.getBooleanExtra("com.peltano.cantodelambu.peroxo.extra.MERGE_AND_DELETE", false)) {
                    // Errors from merge-and-delete loads are not reported. Other errors are
                    // reported only for the file being loaded.
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    //endregion

    //region AudioCacheSaverReceiver
    // Audio cache saver broadcast process
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action
            final String action = intent.getAction();

            // If we successfully saved...
            if ("com.peltano.cantodelambu.peroxo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Get the file name from the intent
                String saveFile = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

                // Only update the last save time if it's the file we were saving
                if (saveFile != null && saveFile.equals(savingFile)) {
                    // A SAVED broadcast for a name other than savingFile is ignored and leaves
                    // lastSaveTime unchanged.
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast the save status
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME", saveFile);
                    broadcastManager.sendBroadcast(statusIntent);

                    // We have successfully saved - mark the file that was saved as we're done
                    // with saving it.
                    savingFile = "";

                    // If we have a queued load, we have to load now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // A queued load starts once the running save ends, whether it was saved,
                        // cancelled or failed.
                        startLoad(queuedFile);

                        // If we just loaded the queued file, clear it to avoid further overwriting
                        queuedFile = "";
                    }
                }
            }

            // We were cancelled
            else if ("com.peltano.cantodelambu.peroxo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Get the file name from the intent
                String file = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

                // Broadcast that saving was cancelled.
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);

                    // We have stopped saving
                    savingFile = "";

                    // If we have a queued load, we have to load now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // This hands off to the queued load the same way as after a successful
                        // save.
                        startLoad(queuedFile);

                        // If we just loaded the queued file, clear it to avoid further overwriting
                        queuedFile = "";
                    }
                }
            }

            // Same thing here.
            else if ("com.peltano.cantodelambu.peroxo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Get the file name from the intent
                String file = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

                // Broadcast that we had an error.
                if (file != null && file.equals(savingFile)) {
                    broadcastError();

                    // We have stopped saving
                    savingFile = "";

                    // If we have a queued load, we have to load now
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // This hands off to the queued load the same way as after a successful
                        // save.
                        startLoad(queuedFile);

                        // If we just loaded the queued file, clear it to avoid further overwriting
                        queuedFile = "";
                    }
                }
            }
        }
    }
    //endregion
    //endregion

    //region AudioCacheUpdaterReceiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The updater saved a downloaded item
            if ("com.peltano.cantodelambu.peroxo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The key is required.
                String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Get the path
                    String path = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.PATH");

                    // If we have to autoplay, do that now
                    boolean autoplay = intent.getBooleanExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();

                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Check whether this download was pending. We need to remove
                    // it from the pending downloads list and decrement the active downloads
                    // counter as well.
                    if (isPending(key)) {
                        // If we have no more pending downloads, delete the pendings list
                        if (pendingDownloads != null) {
                            // Only keys still pending adjust the counter. The DOWNLOADED broadcast
                            // is sent either way.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Broadcast the downloaded item
                        broadcastDownloaded(key, path);

                        // Decrement the active downloads - if we need nothing else or no
                        // services are active, end service.
                        activeDownloads--;
                        // This uses the same clamp and shutdown as a finished download.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, path);
                }
            }

            // The update was cancelled
            else if ("com.peltano.cantodelambu.peroxo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // If we were pending, then update the pending downloads status
                String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.KEY");

                // Keys that are not pending are ignored, and nothing is broadcast for a cancelled
                // update.
                if (key != null && key.length() > 0 && isPending(key)) {
                    // We have no more pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Decrement the active downloads - if we need nothing else or no
                    // services are active, end service.
                    activeDownloads--;
                    // This uses the same clamp and shutdown as a finished download.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            // The update failed
            else if ("com.peltano.cantodelambu.peroxo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // If we were pending, then update the pending downloads status
                String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.KEY");

                // Keys that are not pending are ignored, and nothing is broadcast for a failed
                // update.
                if (key != null && key.length() > 0 && isPending(key)) {
                    // We have no more pending downloads
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    // Decrement the active downloads - if we need nothing else or no
                    // services are active, end service.
                    activeDownloads--;
                    // This uses the same clamp and shutdown as a finished download.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    //endregion
    //endregion

    //region Data Functions

    public final CacheItem getItem(String uri) {
        // Without an active map, CacheItem.empty() is returned instead.
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    // Gets a flag indicating whether we're already tracking the specified URI.
    public final boolean isTracked(String uri) {
        return cacheMap != null && cacheMap.isTracked(uri);
    }

    // Gets a flag indicating whether we've already downloaded the specified URI.
    public final boolean isCached(String uri) {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    /**
     * The flag is passed to setCached; nothing is downloaded.
     */
    public final void setFlag(String uri, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(uri, cached);
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final void setState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(uri, state);
    }

    // Gets the path of a file name in the cache directory, such as a CacheItem's localPath.
    public final String getCacheFilePath(String name) {
        // Returns an empty string when no map is active.
        return cacheMap != null ? new File(cacheMap.getDirectory(), name).getPath() : "";
    }

    // Gets the path of the specified URI in the cache.
    public final String getPath(String uri) {
        // Returns an empty string when no map is active.
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    //endregion
    //endregion
}
