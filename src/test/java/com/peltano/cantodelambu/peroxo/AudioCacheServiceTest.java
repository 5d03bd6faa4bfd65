/*
 * Drives AudioCacheService end to end under Robolectric. Each test starts a fresh service with the
 * static cache maps cleared and joins it the way connect does. handOn and await play the system's
 * part: they run each started IntentService in turn and idle the main looper so broadcasts arrive.
 * Tracks come from a TestServer, and downloads run for real, on a separate thread when a test must
 * act while one is in progress. restart destroys and rebuilds the service to check what lasts
 * across processes, and tearDown destroys the service before closing the server.
 */
package com.peltano.cantodelambu.peroxo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The download cache through AudioCacheService, as Audio474211 joins it, with the real
 * downloader, loader, saver, updater and deleter against tracks served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Read through its shadow to check the download notification.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    // The started services that are not the cache's, such as the autoplay intent's.
    private final List<Intent> others = new ArrayList<Intent>();

    private TestServer server;

    private ServiceController<AudioCacheService> controller;

    private AudioCacheService cache;

    @Before
    public void setUp()
            throws Exception
    {
        Host.resetBroadcasts();
        server = new TestServer();
        // start clears both cache maps before creating the service, so no test sees another test's
        // entries.
        start();
    }

    // The registry of maps is static: the service starts as in a new process.
    private void start()
    {
        // Passing null for a name drops any map that an earlier test or an earlier start left in
        // the static registry.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio474211_cache.dat", null);
        // Only onCreate runs; the tests call the service's methods directly instead of starting it
        // with commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager outlives the test: its receivers must go with the service.
        controller.destroy();
        server.close();
    }

    @Test
    public void downloadLandsInTheCacheShowsProgressAndPlays()
            throws Exception
    {
        connect();
        String url = serveTrack("/track.mp3", 1000);
        // The class name AudioService has no package, so Class.forName fails for it in handOn and
        // the started intent lands in others, where the test finds it.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("PLAY").setClassName(app, "AudioService"),
                                                      PendingIntent.FLAG_IMMUTABLE);

        // The asserts below check that the item ends up pinned and that the PLAY intent is started
        // once the download is done.
        assertTrue(cache.startDownload(url, false, true, play));
        // The downloader runs on its own thread, so await can see the progress notification while
        // the download is still going.
        startDownloader();
        await(() -> progressShown() > 0);
        await(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADED);

        CacheItem item = cache.getItem(url);
        assertTrue(item.pinned);
        File file = new File(cache.getCacheFilePath(item.localPath));
        // The file lies in the app's cache directory under audio and holds all 40000 bytes served.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(40000, file.length());
        // The download notification is gone once the download has finished.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertEquals("PLAY", others.get(0).getAction());
    }

    @Test
    public void cancelStopsTheDownload()
            throws Exception
    {
        connect();
        String url = serveTrack("/slow.mp3", 1500);
        cache.download(url);
        // Started on its own thread, so the cancel below lands while the download is in progress.
        FileDownloader downloader = startDownloader();
        await(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(url);
        // The cancel request the cache started goes to the same running downloader, with start id
        // 2, so it reaches the download in progress rather than a new service.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);

        // Neither the final file nor its .part file may remain.
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getPath(url) + ".part").exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheDownloadedFile()
            throws Exception
    {
        connect();
        String url = serveTrack("/track.mp3", 0);
        cache.download(url);
        // No startDownloader here: handOn, inside await, runs the downloader to its end on the
        // test thread.
        await(() -> cache.isCached(url));
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());

        assertTrue(cache.deleteFromCache(url));
        await(() -> !file.exists() && !cache.isCached(url));
        // Deleting keeps the url tracked, back in READY, rather than forgetting it.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void downloadIsRefusedOffline()
            throws Exception
    {
        connect();
        String url = serveTrack("/track.mp3", 0);
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // When offline, no service starts, the url is not even tracked, and no notification
        // appears.
        assertFalse(cache.download(url));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.isTracked(url));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlAnswerIsRefusedAsError()
            throws Exception
    {
        connect();
        // The server answers with HTML instead of audio, as a sign-in page would.
        server.serve("/login.mp3", "text/html; charset=utf-8", "<html>Sign in</html>");
        String url = server.url("/login.mp3");
        List<Intent> errors = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter("com.peltano.cantodelambu.peroxo.AudioCache.broadcast.ERROR");
        // The filter includes CATEGORY_DEFAULT, so an error broadcast that carries that category
        // still matches it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent);
            }
        }, filter);

        cache.download(url);
        await(() -> cache.getItem(url).state == CacheItem.CacheState.ERROR);
        // The error names the track and tells why.
        assertEquals(url, errors.get(0).getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILE"));
        assertTrue(errors.get(0).getStringExtra("com.peltano.cantodelambu.peroxo.extra.ERROR_MESSAGE").contains("text/html"));

        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cacheSurvivesRestartsAndTakesInTheOldCacheFile()
            throws Exception
    {
        // The app's older version kept its cache in audio_cache.dat.
        String url = server.url("/old.mp3");
        // There is no connect before this, so switchTo alone points the service at the old file,
        // and setFlag and setState record the entry there.
        cache.switchTo("audio_cache.dat");
        cache.setFlag(url, true);
        cache.setState(url, CacheItem.CacheState.DOWNLOADED);

        // The connect in restart merges the old file and deletes it, so the entry moves into
        // Audio474211_cache.dat and the old file disappears.
        restart();
        await(() -> !app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(cache.isCached(url));

        // A second restart finds the entry in the new file alone, still in the DOWNLOADED state.
        restart();
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
    }

    @Test
    public void downloadEndingUnderAnotherCacheFileIsRecordedInItsOwn()
            throws Exception
    {
        connect();
        String url = serveTrack("/track.mp3", 0);
        cache.download(url);
        // The switch comes while the download is still pending; handOn then runs the download to
        // its end.
        cache.switchTo("other.dat");
        handOn();
        // The finished url is missing from other.dat, the map now in use; the restart below shows
        // it was recorded in Audio474211_cache.dat, the file active when the download began.
        assertFalse(cache.isTracked(url));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        restart();
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
    }

    private String serveTrack(String path, long delayMillis)
    {
        // Every track is 40000 zero bytes, served with status 200 as audio/mpeg.
        server.serve(path, 200, "audio/mpeg", new byte[40000], delayMillis);
        return server.url(path);
    }

    // What Audio474211 does when the cache service connects.
    private void connect()
            throws Exception
    {
        // Runs mergeAndDelete on the old file, then switchTo the current one, then hands on the
        // services these calls start.
        cache.mergeAndDelete("audio_cache.dat");
        cache.switchTo("Audio474211_cache.dat");
        handOn();
    }

    // The service ends (and saves), the process with it, and the app starts again.
    private void restart()
            throws Exception
    {
        // destroy is where the service saves. handOn lets the services this starts finish before
        // start empties the static registry, so the new service reads what was written.
        controller.destroy();
        handOn();
        start();
        connect();
    }

    // Runs the download the service started on a worker thread, as the system would.
    private FileDownloader startDownloader()
    {
        Intent request = shadowOf(app).getNextStartedService();
        // create runs but startCommand does not; onHandleIntent is called directly on the new
        // thread instead.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        new Thread(() -> downloader.onHandleIntent(request)).start();
        return downloader;
    }

    // Runs each service the cache started to its end, as the system would, and delivers the
    // broadcasts.
    private void handOn()
            throws Exception
    {
        shadowOf(getMainLooper()).idle();
        // Loops until no started service is left, idling the main looper after each one, so
        // broadcasts and any services started meanwhile are handled in the next round.
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(getMainLooper()).idle())
        {
            try
            {
                Class<? extends IntentService> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(type, intent).create().startCommand(0, 1).destroy();
            }
            catch(ClassNotFoundException e)
            {
                // A component with no class behind it, such as the PLAY intent, is kept in others
                // instead.
                others.add(intent);
            }
        }
    }

    private void await(BooleanSupplier done)
            throws Exception
    {
        // Polls up to 200 times, 25 ms apart (about five seconds), handing on services each time;
        // the final assert fails if the condition never held.
        for(int i = 0; i < 200 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(25);
            handOn();
        }
        assertTrue(done.getAsBoolean());
    }

    private int progressShown()
    {
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // No notification counts as 0 progress.
        return shown == null ? 0 : shown.extras.getInt(Notification.EXTRA_PROGRESS);
    }
}
