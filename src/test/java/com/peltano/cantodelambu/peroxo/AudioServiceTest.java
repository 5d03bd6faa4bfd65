/*
 * Drives AudioService directly under Robolectric, sending action intents through onStartCommand
 * and advancing the main looper so the shadow media player prepares, plays and completes. Each
 * test builds a playlist from APK assets and URLs on the local TestServer, and registers each
 * source's duration and preparation delay with ShadowMediaPlayer. setUp records the one extra of
 * every local broadcast the service sends. The tests can then assert the exact order of state,
 * title, position and error reports alongside the service's getters.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of every intent extra key the service reads; a key is this prefix plus a name such as
     * TRACK_INDEX or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.peltano.cantodelambu.peroxo.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The one extra of each broadcast, in order. */
    private final List<String> broadcasts = new ArrayList<String>();

    private TestServer server;

    private AudioService service;

    @Before
    public void setUp()
            throws IOException
    {
        // A new server per test, closed again in stopServer.
        server = new TestServer();
        // The shadow names a file descriptor source by the descriptor object; an asset's offset in
        // the APK names it for good.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Host resets the LocalBroadcastManager before creating the services, so this must come
        // before the receiver below is registered; registering first would put the receiver on the
        // discarded manager.
        service = new Host().audio;

        IntentFilter filter = new IntentFilter();
        // The four broadcasts whose single extra lands in the broadcasts list.
        for(String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"})
        {
            filter.addAction("com.peltano.cantodelambu.peroxo.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle extras = intent.getExtras();
                // Each broadcast carries one extra, so the first key is its only key;
                // String.valueOf turns a state enum into its name ("Playing") and a position int
                // into digits ("2000").
                broadcasts.add(String.valueOf(extras.get(extras.keySet().iterator().next())));
            }
        }, filter);
    }

    @After
    public void stopServer()
    {
        server.close();
    }

    /**
     * Every file serves as its own uri and two further track fields; one starting with "http" is a
     * stream, anything else an asset, so "peroxo.wav" becomes an asset and a server URL a stream.
     */
    private Playlist playlist(String id, String... files)
    {
        String[] types = new String[files.length];
        for(int i = 0; i < files.length; i++)
        {
            types[i] = files[i].startsWith("http") ? "stream" : "asset";
        }
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, files, files, types).build();
    }

    private String asset(String name, int duration)
            throws IOException
    {
        // Opening the descriptor gives the asset's start offset, which the transform set in setUp
        // also uses to name it. Registering media info under "asset@" plus that offset lets the
        // shadow find the duration when the service plays the asset. The bare name is returned
        // because the playlist stores that name.
        AssetFileDescriptor afd = app.getAssets().openFd("audio/" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                                       new ShadowMediaPlayer.MediaInfo(duration, 0));
        afd.close();
        return name;
    }

    private String stream(String path, int duration, int preparationDelay)
    {
        // preparationDelay is looper time in milliseconds before the shadow reports prepared; the
        // URL itself is the data source key.
        String url = server.url(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
        return url;
    }

    private void command(String action, Intent intent)
    {
        intent.setAction("com.peltano.cantodelambu.peroxo.audio.action." + action);
        // Every command goes in with flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
    }

    private void play(int index)
    {
        command("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void idle(long millis)
    {
        // Advancing the looper clock also advances the shadow player's position, so 1000 ms of
        // play reads back as position 1000.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAnAssetAndAStreamWithStateTitleAndTimes()
            throws IOException
    {
        String url = stream("/radio.mp3", 5000, 0);
        service.setPlaylist(playlist("p1", asset("peroxo.wav", 3000), url));

        play(0);
        assertTrue(service.isPreparing());
        assertEquals(-1, service.getDuration());
        // The asset prepares at once, then plays 1000 ms, hence the position of 1000 against a
        // duration of 3000.
        idle(1000);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(3000, service.getDuration());
        assertEquals(1000, service.getPosition());

        // The seek is what sends the "2000" broadcast expected below.
        service.seekTo(2000);
        command("PAUSE", new Intent());
        play(0);
        idle(0);
        // Resumed where it was, not restarted.
        assertEquals(2000, service.getPosition());

        command("NEXT", new Intent());
        idle(0);
        assertTrue(service.isStreaming());
        assertEquals(5000, service.getDuration());

        command("STOP", new Intent());
        idle(0);
        assertFalse(service.hasTrack());
        assertEquals("No track", service.getTitle());
        assertEquals(-1, service.getPosition());
        assertEquals(Arrays.asList("Preparing", "peroxo.wav", "Playing", "2000", "Paused", "Playing",
                                   "Preparing", url, "Playing", "Stopped"), broadcasts);
    }

    @Test
    public void aCompletedTrackMovesOnByTheRepeatMode()
    {
        // Two 1000 ms streams, so a single idle(1000) after play ends the track that was started.
        Playlist playlist = playlist("p2", stream("/a.mp3", 1000, 0), stream("/b.mp3", 1000, 0));
        service.setPlaylist(playlist);

        // OFF stops after the last track.
        play(1);
        // With repeat OFF the last track ends and the service stops, leaving the index on that
        // track.
        idle(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(1, playlist.currentIndex());

        // ALL_TRACKS wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        idle(1000);
        assertTrue(service.isPlaying());
        assertEquals(server.url("/a.mp3"), service.getCurrentItem().uri);

        // ONE_TRACK plays it again from its start.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The wrapped track starts at 0; in 1500 ms it ends at 1000, restarts on index 0 and plays
        // 500 more, hence position 500.
        idle(1500);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.currentIndex());
        assertEquals(500, service.getPosition());
    }

    @Test
    public void aSourceThatFailsToPrepareReportsError()
    {
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Keeps the most recently created shadow player, so the test can fire its error listener
        // by hand.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        // A negative delay never prepares.
        String url = stream("/down.mp3", 1000, -1);
        service.setPlaylist(playlist("p3", "missing.wav", url));

        // No asset named missing.wav exists, so this play fails and reports Stopped and its error
        // before the stream is tried.
        play(0);
        idle(0);
        play(1);
        // The stream never prepares, so only this error ends it; unknown error with the IO extra.
        created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle(0);

        assertFalse(service.hasTrack());
        assertEquals(Arrays.asList("Preparing", "missing.wav", "Stopped", "Unable to play missing.wav",
                                   "Preparing", url, "Stopped", "Unable to play " + url), broadcasts);
    }

    private void playPlaylist(String id, int index, String file)
    {
        // Each file gets its own request code, so the PendingIntents for different files stay
        // separate. The service fires this immutable PendingIntent when the playlist id is not
        // cached.
        Intent load = Audio474211_PlaylistManager.createLoadIntent(app, file);
        command("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", index)
                                    .putExtra(EXTRA + "PLAYLIST_ID", id)
                                    .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio474211_PlaylistManager.getActionPrefix())
                                    .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                                              PendingIntent.getService(app, file.hashCode(), load, PendingIntent.FLAG_IMMUTABLE)));
    }

    /** Runs the manager on the load intent the service sent. */
    private void runLoad()
    {
        // Sending the PendingIntent only records a start; the manager is built on that intent and
        // handled on this thread, then the looper runs so its loaded broadcast reaches the
        // service.
        Robolectric.buildIntentService(Audio474211_PlaylistManager.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        idle(0);
    }

    @Test
    public void aPlaylistIdPlaysFromTheCacheOrOnceItsManagerLoadsIt()
            throws IOException
    {
        Playlist cached = playlist("cached", stream("/c0.mp3", 1000, 0), stream("/c1.mp3", 1000, 0));
        // Cached under its id, so the PLAY below uses this very instance without a load.
        AudioService.addToCache(cached);
        playPlaylist("cached", 1, "cached.json");
        assertSame(cached, service.getPlaylist());
        assertEquals(server.url("/c1.mp3"), service.getCurrentItem().uri);

        // Saved under the file names the load intents name, for the manager to read.
        new Playlist.Storage(playlist("saved", stream("/s0.mp3", 1000, 0), stream("/s1.mp3", 1000, 0))).save(app, "saved.json");
        new Playlist.Storage(playlist("other", stream("/o0.mp3", 1000, 0))).save(app, "o.json");

        // Not cached: loaded first, then played from its start index.
        playPlaylist("saved", 1, "saved.json");
        // Until the load has run the previous playlist stays current.
        assertEquals("cached", service.getPlaylist().id);
        runLoad();
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(server.url("/s1.mp3"), service.getCurrentItem().uri);

        // setAutoPlay(false) cancels the play that waits for the load.
        playPlaylist("other", 0, "o.json");
        // Called between the PLAY and the load, so the load that follows leaves "saved" current.
        service.setAutoPlay(false);
        runLoad();
        assertEquals("saved", service.getPlaylist().id);
    }
}
