/*
 * Opens track info from the screen's row menu and reads the dialog that results. load() hands the
 * screen a playlist through the Host, info() closes any track info dialog already shown, asks for
 * a row and waits on the screen's metadataTask before returning the latest dialog, and text()
 * reads a field only when it is visible. Tags for assets and streams come from
 * ShadowMediaMetadataRetriever, and a live track's status comes from the TestServer's /7.html. The
 * static loaded playlist is cleared after each test, so every test starts from the shipped
 * playlist.
 */
package com.peltano.cantodelambu.peroxo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from the row menu of the real screen, for tracks of the shipped playlist and of one
 * the playlist manager hands over, streamed from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest
{
    /**
     * The status that the page 5,1,9,100,3,128 yields: 5 current of 3 total listeners, a peak of
     * 9, a max of 100 and 128 kbps.
     */
    private static final String STATUS = "Online\nListeners: 5 of 3\nPeak listeners: 9\n"
            + "Max listeners: 100\nBitrate: 128 kbps";

    private TestServer server;

    private Host host;

    private Audio474211 screen;

    @Before
    public void start()
            throws Exception
    {
        server = new TestServer();
        host = new Host();
        // The screen is built after the Host exists, so it opens with the Host's services.
        screen = Robolectric.buildActivity(Audio474211.class).setup().get();
        host.run();
    }

    @After
    public void stop()
    {
        server.close();
        // The loaded playlist is static and would otherwise carry into the next test.
        Audio474211_PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void assetsAndStreamsShowTheirTagsOrTitleAndDescriptionAlone()
            throws Exception
    {
        // The shadow names a descriptor by its object; an asset's offset in the APK names it for
        // good.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = screen.getAssets().openFd("audio/canto_do_mar.wav");
        // The tags are registered under the asset's offset key, the same key the transform gives
        // the descriptor the screen opens.
        tag(DataSource.toDataSource("asset@" + asset.getStartOffset()), "Lambu", "Mar", "2020");
        asset.close();

        Dialog info = info(0);
        assertEquals("Canto do Mar", text(info, R.id.title_text));
        assertEquals("A song of the sea", text(info, R.id.description_text));
        // Artist, album and year are shown; the status field is hidden for an asset, hence null.
        assertEquals("Lambu\nMar\n2020\nnull", tags(info));
        // A sound without tags.
        assertEquals("null\nnull\nnull\nnull", tags(info(1)));

        String tagged = server.url("/tagged.mp3");
        String unreadable = server.url("/unreadable.mp3");
        // A null album is left hidden while the artist and year show.
        tag(DataSource.toDataSource(tagged), "Band", null, "1999");
        // An unreadable stream makes the retriever throw, so the dialog falls back to title and
        // description alone.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                                                  new IllegalArgumentException());
        // Titles equal the types, so the stream rows are titled "stream".
        load("stream", tagged, "stream", unreadable);
        assertEquals("Band\nnull\n1999\nnull", tags(info(0)));
        info = info(1);
        assertEquals("stream", text(info, R.id.title_text));
        assertEquals("null\nnull\nnull\nnull", tags(info));
    }

    @Test
    public void liveShowsItsServerStatus()
            throws Exception
    {
        server.serve("/7.html", "text/html", "<body>5,1,9,100,3,128,Band - Song</body>");
        load("live", server.url("/live"));

        Dialog info = info(0);
        // A live title is the track title, a blank line and what is playing.
        assertEquals("live\n\nBand - Song", text(info, R.id.title_text));
        assertEquals(STATUS, text(info, R.id.shoutcast_text));
    }

    @Test
    public void liveUrlWithoutStatusPageIsNotFetchedAgain()
            throws Exception
    {
        // The page answers but has no status fields.
        server.serve("/7.html", "text/html", "<p>It works!</p>");
        String url = server.url("/live");
        load("live", url);

        info(0);
        // The failing URL is remembered, so the second request below neither fetches nor shows a
        // status: the page was hit only once.
        assertEquals(url, screen.lastBadHtml);
        Dialog info = info(0);
        assertEquals("live", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(1, server.hits("/7.html"));
    }

    @Test
    public void unopenableAssetToasts()
            throws Exception
    {
        load("asset", "gone.wav");

        info(0);
        // Neither dialog 3 nor dialog 2 appears for an asset that cannot be opened; only the toast
        // does.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressStopsTheFetch()
            throws Exception
    {
        // Half the page is sent at once and the rest one second later.
        server.serve("/7.html", 200, "text/html", "0,1,0,0,0,0,Song".getBytes("UTF-8"), 1000);
        load("live", server.url("/live"));

        Dialog progress = request(0);
        MetadataFetchTask<?, ?> task = screen.metadataTask;
        // Waiting for the first hit makes the cancel land while the fetch is under way.
        while(server.hits("/7.html") == 0)
        {
            Thread.sleep(10);
        }
        progress.cancel();
        // The page ends after the cancel; a fetch that went on would show dialog 2.
        while(task.getStatus() != AsyncTask.Status.FINISHED)
        {
            Thread.sleep(10);
            Host.idle();
        }
        Host.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void offlineServerAndFailedStatusPages()
            throws Exception
    {
        // The second field is 0, so the server is offline, and the empty last field means nothing
        // is playing.
        server.serve("/7.html", "text/html", "0,0,0,32,0,0,");
        TestServer gone = new TestServer();
        gone.close();
        load("live", server.url("/a"), "live", server.url("/b"), "live", gone.url("/c"));

        Dialog info = info(0);
        // An offline server with nothing playing gives the title alone.
        assertEquals("live", text(info, R.id.title_text));
        // Only the first line of the status is checked.
        assertEquals("Offline", text(info, R.id.shoutcast_text).split("\n")[0]);

        // An error answer is remembered; an unreachable server is asked again.
        server.serve("/7.html", 404, "text/html", new byte[0], 0);
        // Row 1 gets the 404 page and row 2 the closed server; only the 404 URL stays in
        // lastBadHtml.
        info(1);
        info(2);
        assertEquals(server.url("/b"), screen.lastBadHtml);
        // Asking for the unreachable track again starts a new fetch.
        request(2);
        assertNotNull(screen.metadataTask);
    }

    /**
     * Hands the screen a playlist of type, url pairs as its playlist manager does; a track's title
     * is its type.
     */
    private void load(String... tracks)
    {
        // The arguments come in type, url pairs; an odd last one is dropped.
        String[] types = new String[tracks.length / 2];
        String[] files = new String[types.length];
        for(int i = 0; i < types.length; i ++)
        {
            types[i] = tracks[2 * i];
            files[i] = tracks[2 * i + 1];
        }
        // Each file serves as both path and description, and each type as both title and source.
        host.load(new Playlist.PlaylistBuilder("trackinfo", "trackinfo").addTracks(files, types, files, types).build());
    }

    /** Picks Track info in the row's menu and gives the dialog that shows. */
    private Dialog request(int row)
    {
        // Whether the entry was found is not checked here; callers check the dialog instead.
        Host.pick(screen, row, "Track info");
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the track info dialog, requests the row's and gives the dialog that shows once the
     * fetch is done.
     */
    private Dialog info(int row)
            throws Exception
    {
        Dialog shown = shadowOf(screen).getDialogById(2);
        if(shown != null)
        {
            // Cancelling and removing dialog 2 makes the next request create it anew, so it is
            // prepared with the new row.
            shown.cancel();
            // Android prepares a managed dialog at each show, Robolectric only when it creates one.
            screen.removeDialog(2);
        }
        request(row);
        // When the screen starts no fetch, there is nothing to wait for.
        if(screen.metadataTask != null)
        {
            screen.metadataTask.get(10, TimeUnit.SECONDS);
        }
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void tag(DataSource source, String artist, String album, String year)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The artist, album, year and server status the dialog shows, null for a hidden one. */
    private static String tags(Dialog dialog)
    {
        return text(dialog, R.id.artist_text) + "\n" + text(dialog, R.id.album_text) + "\n"
                + text(dialog, R.id.year_text) + "\n" + text(dialog, R.id.shoutcast_text);
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        // A hidden field reads as null, so assertNull means the field is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
