/*
 * Exercises the download cache of the Audio474211 screen through its row context menus, with real
 * services built by Host. A row's menu entry is chosen by group id, then host.run() delivers what
 * the screen and services started. await() polls until cache state, files on disk and
 * notifications agree. Tracks are 40000 zero bytes from TestServer, sometimes delayed so a
 * download is still running; FileDownloader then runs on its own thread while the main thread
 * idles the looper. start() and stop() stand for a process starting and ending, and tearDown
 * clears static playlist state that would outlive a test.
 */
package com.peltano.cantodelambu.peroxo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The download cache through the screen's row menu, from the app's start, with the real cache
 * service, downloader, loader, saver and deleter against tracks served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest
{
    // The screen's own playlist name.
    private static final String NAME = "Audio474211/playlist_903780_781143_474211";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Its shadow shows whether the download notification is up and what progress it holds.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private TestServer server;

    // A stream, a second stream, a live stream and an asset, rows 0 to 3.
    private String[] files;

    private Host host;

    private ActivityController<Audio474211> controller;

    /**
     * The worker thread of startDownloader, joined when a test must wait for the download to
     * finish.
     */
    private Thread downloading;

    @Before
    public void setUp()
            throws Exception
    {
        server = new TestServer();
        // Row order stream, stream, live, asset, matching the types start() gives the playlist.
        files = new String[]{ server.url("/a.mp3"), server.url("/b.mp3"), server.url("/live"), "peroxo.wav" };
        // Served without delay by default; tests that need a running download serve it again with
        // one.
        serveTrack("/a.mp3", 0);
    }

    @After
    public void tearDown()
            throws Exception
    {
        // Services are ended before the server closes, so none is left mid-request.
        stop();
        server.close();
        Audio474211_PlaylistManager.setLoadedPlaylist(null);
        // The screen's playlist is removed from the service cache through an empty playlist built
        // with the screen's id.
        AudioService.removeFromCache(new Playlist.PlaylistBuilder(NAME, NAME).build());
    }

    @Test
    public void downloadPinsTheTrackAndShowsProgress()
            throws Exception
    {
        // 600 ms of delay keeps the download running long enough for a progress notification to
        // appear.
        serveTrack("/a.mp3", 600);
        start();
        choose(0, 12);
        startDownloader();
        await(() -> progressShown() > 0);
        await(() -> state(0) == CacheItem.CacheState.DOWNLOADED);

        CacheItem item = host.cache.getItem(files[0]);
        assertTrue(item.pinned);
        assertEquals(40000, new File(app.getCacheDir(), "audio/" + item.localPath).length());
        // Once the download ends its notification is gone.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackWhenTheDownloadEnds()
            throws Exception
    {
        start();
        choose(0, 11);
        // Only the cached file path is registered, not the URL, so playback can only succeed from
        // the downloaded file.
        playable(host.cache.getPath(files[0]));
        host.run();

        assertEquals(CacheItem.CacheState.DOWNLOADED, state(0));
        assertTrue(host.audio.isPlaying());
        assertEquals(files[0], host.audio.getCurrentItem().uri);
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile()
            throws Exception
    {
        start();
        choose(0, 12);
        host.run();
        // With the server gone the stream URL cannot be reached.
        server.close();
        // Only the file is playable.
        playable(host.cache.getPath(files[0]));

        choose(0, 14);
        host.run();
        // Playing and not streaming means the source was the local file.
        assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aDownloadOutlivesTheScreen()
            throws Exception
    {
        serveTrack("/a.mp3", 600);
        start();
        choose(0, 12);
        startDownloader();
        controller.pause().stop();
        // The cache service was bound only by the screen here, so unbinding ends it unless it was
        // started; the join then waits for the download to finish regardless.
        host.screenUnbound();
        downloading.join();
        host.run();

        // The restarted screen binds again and must still show the download as finished.
        controller.restart();
        host.run();
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(0));
    }

    @Test
    public void cancelStopsTheRunningDownload()
            throws Exception
    {
        // A 1500 ms delay keeps the download in DOWNLOADING while the cancel is sent.
        serveTrack("/a.mp3", 1500);
        start();
        choose(0, 12);
        FileDownloader downloader = startDownloader();
        await(() -> state(0) == CacheItem.CacheState.DOWNLOADING);

        choose(0, 13);
        // The cancel goes to the same downloader instance, with start id 2, while its worker
        // thread is still inside onHandleIntent.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        await(() -> state(0) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(host.cache.getPath(files[0])).exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheDownloadedTrack()
            throws Exception
    {
        start();
        choose(0, 12);
        host.run();
        File file = new File(host.cache.getPath(files[0]));
        assertTrue(file.exists());

        choose(0, 19);
        // Deletion is polled because the file and the row state change after the menu choice
        // returns.
        await(() -> !file.exists() && state(0) == CacheItem.CacheState.READY);
        assertFalse(host.cache.isCached(files[0]));
    }

    @Test
    public void downloadIsRefusedOffline()
            throws Exception
    {
        start();
        // No active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        choose(0, 12);

        // Neither a service start nor a tracked entry follows from the refused download.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(host.cache.isTracked(files[0]));
    }

    @Test
    public void htmlAnswerIsRefusedAsError()
            throws Exception
    {
        // A page comes back in place of audio, served under the track's path.
        server.serve("/a.mp3", "text/html; charset=utf-8", "<html>Sign in</html>");
        start();
        choose(0, 12);
        host.run();

        assertEquals(CacheItem.CacheState.ERROR, state(0));
        assertFalse(host.cache.isCached(files[0]));
        assertFalse(new File(host.cache.getPath(files[0])).exists());
    }

    @Test
    public void cacheSurvivesARestartAndTakesInTheOldCacheFile()
            throws Exception
    {
        // The app's older version kept its cache in audio_cache.dat.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached(files[1], true);
        // Written under the old file name before start(), so the new cache service finds it on
        // start.
        old.write(app, "audio_cache.dat");
        start();
        choose(0, 12);
        host.run();

        stop();
        start();
        // The old file disappears once its entries are taken in, which the next assertion checks
        // for files[1].
        await(() -> !app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(host.cache.isCached(files[0]) && host.cache.isCached(files[1]));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(0));
    }

    @Test
    public void connectReconcilesPinsAndStatesWithTheFiles()
            throws Exception
    {
        start();
        choose(0, 12);
        host.run();
        // A downloaded file unpinned, a pin and a playing state with no file or playback, and a
        // download with no file.
        host.cache.setFlag(files[0], false);
        host.cache.setFlag(files[1], true);
        host.cache.setState(files[1], CacheItem.CacheState.PLAYING);
        host.cache.setState(files[2], CacheItem.CacheState.DOWNLOADED);

        controller.stop().restart();
        // The restarted screen reconciles the changes above; files[0] has its file and stays
        // cached, files[1] has none.
        await(() -> host.cache.isCached(files[0]) && !host.cache.isCached(files[1]));
        assertEquals(CacheItem.CacheState.STOPPED, state(1));
        assertEquals(CacheItem.CacheState.NONE, state(2));
    }

    @Test
    public void rowMenusOfferOnlyTheEntriesThatActOnTheRow()
            throws Exception
    {
        playable(files[1]);
        start();
        // Only groups above 10 are listed; the live row and the asset row offer one entry each.
        assertEquals("11 12 13 14 18 19", entries(0));
        assertEquals("14", entries(2));
        assertEquals("14", entries(3));

        choose(1, 14);
        host.run();
        assertTrue(host.audio.isPlaying());
        // While the row plays, groups 16 and 17 join its menu; other rows keep their entries.
        assertEquals("11 12 13 14 16 17 18 19", entries(1));
        assertEquals("11 12 13 14 18 19", entries(0));
        choose(1, 16);
        host.run();
        assertTrue(host.audio.isPaused());
        choose(1, 17);
        host.run();
        assertFalse(host.audio.hasTrack());
        assertEquals("11 12 13 14 18 19", entries(1));
    }

    private static void playable(String source)
    {
        // 5000 ms long and prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private void serveTrack(String path, long delayMillis)
    {
        // Status 200, audio/mpeg, 40000 zero bytes, sent after delayMillis.
        server.serve(path, 200, "audio/mpeg", new byte[40000], delayMillis);
    }

    // The app starts as in a new process, with its audio service holding the screen's playlist,
    // which was never saved.
    private void start()
            throws Exception
    {
        // Null under both cache file names, so no map from an earlier start is held in memory and
        // the services begin from what is on disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio474211_cache.dat", null);
        host = new Host();
        String[] types = { "stream", "stream", "live", "asset" };
        host.audio.setPlaylist(new Playlist.PlaylistBuilder(NAME, NAME).addTracks(files, files, files, types).build());
        // setup() takes the activity to resumed; run() then delivers the services it started.
        controller = Robolectric.buildActivity(Audio474211.class).setup();
        host.run();
    }

    // The screen closes and the services end (and save).
    private void stop()
            throws Exception
    {
        controller.pause().stop().destroy();
        host.cache.onDestroy();
        host.audio.onDestroy();
        host.run();
    }

    // The row's long press fills the menu; the entry of the group is chosen.
    private ContextMenuBuilder menu(int row)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        RecyclerView list = (RecyclerView)controller.get().findViewById(R.id.recycler);
        // Scrolling and idling make sure the row has a laid out view holder before its menu is
        // built.
        list.scrollToPosition(row);
        Host.idle();
        // The row's view fills the menu through the screen's context menu code.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    // The row menu's cache and playback groups.
    private String entries(int row)
    {
        ContextMenuBuilder menu = menu(row);
        StringBuilder groups = new StringBuilder();
        for(int i = 0; i < menu.size(); i ++)
        {
            // Entries of group 10 and below are left out of the list.
            if(menu.getItem(i).getGroupId() > 10)
            {
                groups.append(' ').append(menu.getItem(i).getGroupId());
            }
        }
        return groups.toString().trim();
    }

    private void choose(int row, int group)
    {
        ContextMenuBuilder menu = menu(row);
        // findGroupIndex gives the first entry of the group, which the screen handles as if
        // chosen.
        controller.get().onContextItemSelected(menu.getItem(menu.findGroupIndex(group)));
    }

    private CacheItem.CacheState state(int row)
    {
        return host.cache.getItem(files[row]).state;
    }

    // Runs the download the cache started on a worker thread, as the system would.
    private FileDownloader startDownloader()
    {
        Intent request = shadowOf(app).getNextStartedService();
        // Only created here; onHandleIntent runs on a separate thread so the test can act while it
        // is busy.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        downloading = new Thread(() -> downloader.onHandleIntent(request));
        downloading.start();
        return downloader;
    }

    private void await(BooleanSupplier done)
            throws Exception
    {
        // At most 200 rounds of 25 ms, about 5 seconds; each round runs the host so services keep
        // moving, and the assertion fails if the condition never came true.
        for(int i = 0; i < 200 && !done.getAsBoolean(); i ++)
        {
            Thread.sleep(25);
            host.run();
        }
        assertTrue(done.getAsBoolean());
    }

    private int progressShown()
    {
        Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // No notification counts as progress 0.
        return shown == null ? 0 : shown.extras.getInt(Notification.EXTRA_PROGRESS);
    }
}
