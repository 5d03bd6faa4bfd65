/*
 * Runs MetadataLoader, an AsyncTask, against a TestServer and checks what reaches its listener.
 * The listener stores either the parsed StreamMetadata or the failed URL and code; await() waits
 * for the task and then idles the main looper so the callbacks have run. The loader is handed the
 * /live URL while the status page is served at /7.html on the same server. One test maps a status
 * page to its fields, and the other produces each failure kind in turn: no numbers, an error
 * answer, and a closed server.
 */
package com.peltano.cantodelambu.peroxo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The track info loaders against a server on 127.0.0.1: a live stream's status page and its
 * failures.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest
{
    private TestServer server;

    private StreamMetadata metadata;

    private String failedUrl;

    private int failure;

    /**
     * JUnit makes a new instance per test, so these fields start empty each time; the failure test
     * relies on each failure overwriting the last.
     */
    private final MetadataLoader.Listener listener = new MetadataLoader.Listener()
    {
        @Override
        public void onMetadataLoaded(StreamMetadata loaded)
        {
            metadata = loaded;
        }

        @Override
        public void onResult(String url, int code)
        {
            failedUrl = url;
            failure = code;
        }
    };

    @Before
    public void startServer()
            throws Exception
    {
        server = new TestServer();
    }

    @After
    public void stopServer()
    {
        server.close();
    }

    @Test
    public void liveStatusPageGivesItsFields()
            throws Exception
    {
        // The fields map in page order: 5 current, 1 online, 9 peak, 100 max, 3 total, 128
        // bitrate; the rest, comma included, is what is playing.
        server.serve("/7.html", "text/html", "<HTML><meta http-equiv=\"Pragma\" "
                + "content=\"no-cache\"></head><body>5,1,9,100,3,128,Band - Song, Live"
                + "</body></html>");

        // The stream URL is /live, yet only /7.html is served, so the loader must fetch the status
        // page next to the stream.
        StreamMetadata status = await(new MetadataLoader(listener).execute(server.url("/live")));

        assertEquals(1, status.online);
        assertEquals(5, status.currentListeners);
        assertEquals(3, status.totalListeners);
        assertEquals(9, status.peakListeners);
        assertEquals(100, status.maxListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Band - Song, Live", status.getNowPlaying());
        // A good page gives no failure callback.
        assertNull(failedUrl);
    }

    @Test
    public void failedStatusPagesReportTheUrlAndCode()
            throws Exception
    {
        // Seven fields, but no numbers.
        server.serve("/7.html", "text/html", "<p>No,status,page,is,here,at,all</p>");
        // Seven fields that are not numbers make the page count as no status page.
        assertFailure(server.url("/live"), MetadataLoader.NOT_A_STATUS_PAGE);

        // Replacing the route turns the same URL into a 404 answer.
        server.serve("/7.html", 404, "text/html", new byte[0], 0);
        assertFailure(server.url("/live"), MetadataLoader.ERROR_ANSWER);

        // The URL is taken before closing, so it names the port that no longer listens.
        String url = server.url("/live");
        server.close();
        assertFailure(url, MetadataLoader.UNREACHABLE);
    }

    private void assertFailure(String url, int code)
            throws Exception
    {
        // A failure still calls back with the shared empty metadata, checked by identity.
        assertSame(StreamMetadata.empty(), await(new MetadataLoader(listener).execute(url)));
        assertEquals(url, failedUrl);
        assertEquals(code, failure);
    }

    private StreamMetadata await(AsyncTask<?, ?, ?> task)
            throws Exception
    {
        // Cleared first so a value from an earlier load cannot pass the check.
        metadata = null;
        // get() waits at most 10 seconds for the background work, but the callbacks come later
        // through the main looper, hence the idle.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
        return metadata;
    }
}
