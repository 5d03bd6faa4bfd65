/*
 * Unit tests of Playlist and its builder, with no Android runtime: moving through tracks under
 * each repeat mode, shuffling, expanding .m3u entries fetched from TestServer, and cancelling an
 * expansion from another thread. Only the tests that use a server create one, which is why
 * stopServer checks for null.
 */
package com.peltano.cantodelambu.peroxo;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlaylistTest
{
    private TestServer server;

    @After
    public void stopServer()
    {
        if(server != null)
        {
            server.close();
        }
    }

    /**
     * Track i uses "track" + i as its file, title and description, so its uri identifies it.
     */
    private static Playlist.PlaylistBuilder builder(String... types)
    {
        String[] files = new String[types.length];
        for(int i = 0; i < types.length; i++)
        {
            files[i] = "track" + i;
        }
        return new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, types);
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode()
    {
        Playlist playlist = builder("asset", "asset", "asset").build();

        // OFF stops after the last track and before the first.
        assertFalse(playlist.previous());
        // From 0, each advance moves one step, whether the track ended or was asked for by hand.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // At index 2 the advance fails and the index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.currentIndex());

        // ONE_TRACK repeats the track at its end but moves on when asked.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // A manual advance from 2 wraps to 0.
        assertEquals(0, playlist.currentIndex());

        // ALL_TRACKS wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        // Previous from 0 wraps to the last index, 2.
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void shuffleKeepsTheContentAndTheCurrentItem()
    {
        // With 20 tracks, a shuffle that keeps the original order is very unlikely, so the
        // equalsContent check below fails only by rare chance.
        String[] types = new String[20];
        Arrays.fill(types, "asset");
        Playlist playlist = builder(types).build();
        Playlist original = builder(types).build();
        playlist.setCurrentIndex(7);

        playlist.shuffle();

        // Track 7 stays the current item, wherever it ends up.
        assertEquals("track7", playlist.currentItem().uri);
        assertFalse(playlist.equalsContent(original));
        assertEquals(original.size(), playlist.size());
        for(int i = 0; i < original.size(); i++)
        {
            // Every original item is still somewhere in the playlist.
            assertNotEquals(-1, playlist.indexOf(original.getItem(i)));
        }
    }

    @Test
    public void m3uEntriesExpandIntoStreamsAndABadOneFails()
            throws IOException
    {
        server = new TestServer();
        // The header is skipped, the EXTINF names an absolute url, the blank line is ignored, and
        // b.mp3 is relative, giving two streams.
        server.serve("/list.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,First\n" + server.url("/a.mp3") + "\n\nb.mp3\n");
        server.serve("/empty.m3u", "audio/x-mpegurl", "#EXTM3U\n");
        String[] files = {"intro.wav", server.url("/list.m3u")};
        String[] types = {"asset", "m3u"};

        Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(files, new String[]{"Intro", "List"}, new String[]{"", "Radio"}, types).build();

        // The asset plus the two entries from the .m3u.
        assertEquals(3, playlist.size());
        assertEquals("First", playlist.getItem(1).title);
        assertEquals(server.url("/a.mp3"), playlist.uriAt(1));
        assertEquals(AudioItem.Source.STREAM, playlist.getItem(1).source);
        assertEquals("List", playlist.getItem(2).title);
        // An entry without EXTINF takes the .m3u track's own title, and its relative path resolves
        // against the list's url.
        assertEquals(server.url("/b.mp3"), playlist.uriAt(2));

        for(String bad : new String[]{server.url("/missing.m3u"), server.url("/empty.m3u")})
        {
            files[1] = bad;
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name").addTracks(files, files, files, types);
            // Both a missing list and a list with no entries make build() return null.
            assertNull(bad, builder.build());
            // isCancelled stays false, which is how failure is told apart from cancellation.
            assertFalse(builder.isCancelled());
        }
    }

    @Test
    public void cancelStopsTheExpansionFromAnotherThread()
            throws Exception
    {
        server = new TestServer();
        server.serve("/slow.m3u", 200, "audio/x-mpegurl", "a.mp3\nb.mp3\nc.mp3\nd.mp3\n".getBytes(StandardCharsets.UTF_8), 500);
        server.serve("/next.m3u", "audio/x-mpegurl", "e.mp3\n");
        final String[] files = {server.url("/slow.m3u"), server.url("/next.m3u")};
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        // A new builder is pending until it has tracks.
        assertTrue(builder.isPending());
        Thread worker = new Thread()
        {
            @Override
            public void run()
            {
                builder.addTracks(files, files, files, new String[]{"m3u", "m3u"});
            }
        };
        worker.start();
        while(server.hits("/slow.m3u") == 0)
        {
            // The first hit shows the worker is inside the slow list before cancel() is called.
            Thread.sleep(10);
        }
        builder.cancel();
        worker.join(5000);

        assertFalse(worker.isAlive());
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
        // No request ever reaches the second list, so cancelling stopped everything after the slow
        // one.
        assertEquals(0, server.hits("/next.m3u"));
    }
}
