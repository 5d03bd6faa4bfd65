/*
 * Opens the playlist screen as the app does and checks what a user sees and triggers: one row per
 * track, tapping to play, the row and options menus, shuffle and repeat, sharing and Up
 * navigation. open() builds the activity to its resumed state and then runs the Host, and the
 * helpers read bound rows from the RecyclerView, pick row-menu entries, click options-menu items
 * and pop the share intent. A fresh Host is made before each test and again in the middle of the
 * modes test to stand for a new start of the app. Checked menu items are read only after the menu
 * is prepared again, so they follow the current modes.
 */
package com.peltano.cantodelambu.peroxo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The playlist screen from the app's start, with its services in the Host: the rows, the row and
 * options menus, the shuffle and repeat modes and sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    /**
     * Given to a built playlist so that it carries the same name as the screen's playlist; the
     * share test needs this for the screen to take the service's copy.
     */
    private static final String NAME = "Audio474211/playlist_903780_781143_474211";

    private Host host;

    private Audio474211 screen;

    @Before
    public void setUp()
    {
        // A fresh Host per test; the modes test replaces it once more to model a restart.
        host = new Host();
    }

    private Audio474211 open(Class<? extends Audio474211> type)
            throws ClassNotFoundException
    {
        // The screen field is reassigned on every call, so helpers always act on the last screen
        // opened.
        screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        return screen;
    }

    private View row(int index)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // Only bound rows have view holders, so the list scrolls to the row and idles for layout
        // before looking the holder up.
        list.scrollToPosition(index);
        Host.idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View parent, int id)
    {
        // String.valueOf turns a null text into "null" rather than throwing.
        return String.valueOf(((TextView)parent.findViewById(id)).getText());
    }

    /** Long-presses the row and picks the entry with this title from the menu it opens. */
    private void rowMenu(int index, String entry)
    {
        // The message names the missing entry.
        assertTrue("No " + entry + " in the row menu", Host.pick(screen, index, entry));
        Host.idle();
    }

    private void menu(int id)
    {
        // The click goes through the activity's options-item handling; idling makes the started
        // activities and toasts it causes visible.
        shadowOf(screen).clickMenuItem(id);
        Host.idle();
    }

    /** Whether the options menu, prepared anew, checks the item. */
    private boolean checked(int id)
    {
        // Invalidating makes the menu prepare itself again, so its checks follow the current mode
        // and not the one it was built with.
        screen.invalidateOptionsMenu();
        Host.idle();
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isChecked();
    }

    private String shared()
    {
        // Each call pops one started activity, so every shared() must follow exactly one share.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void assertShownAsTheScreen()
    {
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertEquals("Canto de Lambu", toolbar.getTitle());
        // The shipped playlist cannot expand: its menu has no refresh.
        assertNull(toolbar.getMenu().findItem(R.id.refresh));
        String[] titles = screen.getResources().getStringArray(R.array.Audio474211_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio474211_track_descriptions);
        // One row per entry of the titles array.
        assertEquals(titles.length, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for(int i = 0; i < titles.length; i ++)
        {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }
        // Before anything plays, the controls show the no-track text and the play button.
        assertEquals("No track", text(screen.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void opensWithARowPerTrackWhoseTapPlaysAndLongPressOpensTheRowMenu()
            throws Exception
    {
        open(Audio474211.class);
        assertShownAsTheScreen();

        // Tapping row 1 makes it current and starts the service with the play action and
        // TRACK_INDEX 1; the default of -1 makes a missing extra fail.
        row(1).performClick();
        assertEquals("Lambu ao Vento", host.audio.getPlaylist().currentItem().title);
        Intent play = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(host.audio.getPlayAction(), play.getAction());
        assertEquals(1, play.getIntExtra("com.peltano.cantodelambu.peroxo.extra.TRACK_INDEX", -1));

        // Row 2's share names only the title, since that track has no tags.
        rowMenu(2, "Share");
        assertEquals("Listening to Peroxo", shared());
    }

    @Test
    public void shuffleAndRepeatTogglesWithToastsAreCheckedInTheMenuAndSurviveARestart()
            throws Exception
    {
        open(Audio474211.class);
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_off));

        // Each tap of the shuffle indicator flips the mode and says so in a toast.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_off));

        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; the loop checks each tap's
        // toast, mode and checked item in that order.
        String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                                        Playlist.RepeatMode.OFF };
        int[] items = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        for(int i = 0; i < modes.length; i ++)
        {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audio.getRepeatMode());
            assertTrue(checked(items[i]));
        }

        // The options menu sets the modes directly; these two are the ones the restart must keep.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // A new start of the app builds its playlist in the stored modes.
        host = new Host();
        open(Audio474211.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_all));
    }

    @Test
    public void afterShufflingEachRowShowsTheTrackItsTapPlays()
            throws Exception
    {
        open(Audio474211.class);
        // After shuffling, each of the first three rows must play the track whose title it shows,
        // so the rows and the playlist order agree.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        Host.idle();
        for(int i = 0; i < 3; i ++)
        {
            View row = row(i);
            String title = text(row, R.id.row_title);
            row.performClick();
            assertEquals(title, host.audio.getPlaylist().currentItem().title);
        }
    }

    @Test
    public void theMenuSharesTheCurrentTrackAndGotoCurrentTrackToasts()
            throws Exception
    {
        open(Audio474211.class);
        row(1).performClick();
        // The options menu shares the current track, here the one tapped in row 1.
        menu(R.id.share);
        assertEquals("Listening to Lambu ao Vento", shared());

        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShareTextNamesArtistAlbumAndYearAndAStreamsUrl()
            throws Exception
    {
        // No route is served; only the URL matters for the share text and the player's data
        // source.
        TestServer server = new TestServer();
        String url = server.url("/radio.mp3");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.name = NAME;
        // Five tracks: three assets, a stream at the server URL, and an asset with an empty title.
        Playlist playlist = builder.addTracks(new String[] { "a.wav", "b.wav", "c.wav", url, "d.wav" },
                                              new String[] { "A", "B", "C", "Radio", "" },
                                              new String[] { "", "", "", "", "" },
                                              new String[] { "asset", "asset", "asset", "stream", "asset" })
                                   .build();
        // The tags are set so that each row loses one more field: A has artist, album and year, B
        // album and year, C only the year, Radio only the artist.
        playlist.getItem(0).artist = "Band";
        playlist.getItem(0).album = "Live";
        playlist.getItem(0).year = "1999";
        playlist.getItem(1).album = "Live";
        playlist.getItem(1).year = "1999";
        playlist.getItem(2).year = "1999";
        playlist.getItem(3).artist = "Band";
        // The screen takes the service's copy of its playlist.
        host.audio.setPlaylist(playlist);
        open(Audio474211.class);

        // The expected texts put the nonempty tags in brackets after the title, append a stream's
        // URL, and fall back to the file name when the title is empty.
        String[] texts = { "A (Band, Live, 1999)", "B (Live, 1999)", "C (1999)", "Radio (Band) " + url, "d.wav" };
        for(int i = 0; i < texts.length; i ++)
        {
            rowMenu(i, "Share");
            assertEquals("Listening to " + texts[i], shared());
        }

        // While the service plays, the menu shares its title and a stream's URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(3).performClick();
        host.run();
        menu(R.id.share);
        // While the stream plays, the options share gives the title and URL without the artist
        // that the row menu showed.
        assertEquals("Listening to Radio " + url, shared());
        server.close();
    }

    @Test
    public void audio474208OpensAsTheSameScreenWithUpToAudio474211()
            throws Exception
    {
        open(Audio474208.class);
        assertShownAsTheScreen();
        ActionBar bar = screen.getSupportActionBar();
        // Audio474208 shows Up in its action bar, unlike Audio474211.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up starts Audio474211 and finishes the current screen.
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Audio474211.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // The first screen is its own parent: it has no Up.
        open(Audio474211.class);
        assertFalse((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }
}
