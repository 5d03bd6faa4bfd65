/*
 * Opens Audio474211 over a playlist that mixes a bundled asset with an .m3u served by TestServer,
 * then checks the rows it shows, when it saves them, and the refresh spinner. The TrackArrays
 * shadow answers the screen's four track-array lookups from the static arrays, which start() fills
 * before any screen opens, so every context the screen uses sees the server's real url. serve()
 * replaces what the .m3u returns, which shows whether the rows came from a new expansion or from
 * the saved file.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Audio474211 with an expandable playlist: an asset and an .m3u on the test server, whose port is
 * known only at run time, so the track arrays come from the test (TrackArrays) for every context.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistScreenTest.TrackArrays.class)
public class PlaylistScreenTest
{
    /**
     * Static because the shadow has no way to reach the test instance; start() sets it before
     * open().
     */
    private static String[][] arrays;

    /** Resources whose four track arrays hold the test's playlist; the rest are the app's. */
    @Implements(Resources.class)
    public static class TrackArrays
            extends ShadowResources
    {
        @RealObject
        private Resources real;

        @Implementation
        protected String[] getStringArray(int id)
        {
            // Listed in the same order as the rows of arrays: files, titles, descriptions, types.
            int[] ids = {R.array.Audio474211_track_files, R.array.Audio474211_track_titles,
                         R.array.Audio474211_track_descriptions, R.array.Audio474211_track_types};
            for(int i = 0; i < ids.length; i++)
            {
                if(ids[i] == id)
                {
                    return arrays[i];
                }
            }
            // The @Direct reflector calls Resources' own getStringArray and skips this shadow, so
            // other arrays come from the app without recursing back here.
            return reflector(Real.class, real).getStringArray(id);
        }
    }

    @ForType(Resources.class)
    interface Real
    {
        @Direct
        String[] getStringArray(int id);
    }

    private TestServer server;

    private Host host;

    @Before
    public void start()
            throws IOException
    {
        server = new TestServer();
        host = new Host();
        arrays = new String[][]{{"canto_do_mar.wav", server.url("/radio.m3u")}, {"Canto do Mar", "Radio"},
                                {"", ""}, {"asset", "m3u"}};
        // The first expansion yields one entry, titled Morning.
        serve("Morning");
    }

    @After
    public void stop()
    {
        server.close();
    }

    private void serve(String title)
    {
        server.serve("/radio.m3u", "audio/x-mpegurl", "#EXTINF:-1," + title + "\n" + title + ".mp3\n");
    }

    private ActivityController<Audio474211> open()
            throws ClassNotFoundException
    {
        ActivityController<Audio474211> screen = Robolectric.buildActivity(Audio474211.class).setup();
        host.run();
        return screen;
    }

    /** The titles of the rows the screen shows. */
    private static String rows(Audio474211 screen)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // Without a measure and a layout the RecyclerView has no child views; 1000 by 1000 gives
        // it room to bind the rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        StringBuilder titles = new StringBuilder();
        for(int i = 0; i < list.getChildCount(); i++)
        {
            titles.append(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText()).append(' ');
        }
        // Trimmed so the trailing space after the last title is dropped.
        return titles.toString().trim();
    }

    private static boolean spinning(Audio474211 screen)
    {
        // The refresh item shows its expanded action view while a refresh is under way.
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    @Test
    public void expandsWhenNothingIsSavedSavesOnStopAndLoadsTheSavedPlaylist()
            throws ClassNotFoundException
    {
        ActivityController<Audio474211> first = open();
        assertEquals("Canto do Mar Morning", rows(first.get()));

        File saved = new File(first.get().getFilesDir(), "Audio474211_playlist.json");
        // delete() returning true shows the first open had already saved; removing the file proves
        // the next file is written by stop.
        assertTrue(saved.delete());
        first.pause().stop();
        host.run();
        assertTrue(saved.exists());
        first.destroy();

        // The saved entries, not the ones the server now offers.
        serve("Evening");
        // Morning still shows even though the server now offers Evening, so the rows come from the
        // saved file.
        assertEquals("Canto do Mar Morning", rows(open().get()));
    }

    @Test
    public void refreshExpandsAgainAndAnExpansionErrorStopsTheSpinner()
            throws ClassNotFoundException
    {
        Audio474211 screen = open().get();
        serve("Evening");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner is already on straight after the click, before host.run().
        assertTrue(spinning(screen));
        host.run();
        assertEquals("Canto do Mar Evening", rows(screen));
        assertFalse(spinning(screen));

        // A 404 with an empty body makes the next expansion fail.
        server.serve("/radio.m3u", 404, "text/plain", new byte[0], 0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(spinning(screen));
        host.run();
        assertFalse(spinning(screen));
        // A failed refresh keeps the rows from the last good one.
        assertEquals("Canto do Mar Evening", rows(screen));
    }

    @Test
    public void trackInfoOfAnAssetGoesOnAcrossARotationWhileThePlaylistLoads()
            throws Exception
    {
        ActivityController<Audio474211> screen = open();
        // Asks for track info on row 0, the asset.
        Host.pick(screen.get(), 0, "Track info");

        // Recreating the activity stands for a rotation made while the metadata loads.
        screen.recreate();
        // Android shows again the progress that showed at the rotation; Robolectric keeps none.
        screen.get().showDialog(3);
        // Waits up to 10 seconds for the metadata to finish before the result is checked.
        screen.get().metadataTask.get(10, TimeUnit.SECONDS);
        host.run();
        // Dialog 2 shows the asset's title once the task is done.
        assertEquals("Canto do Mar", ((TextView)shadowOf(screen.get()).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
    }
}
