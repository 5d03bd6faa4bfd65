/*
 * Drives Audio474211 the way a user would and checks both the AudioService state and the views
 * that show it. Rows, buttons, the options menu and seek bar drags go in through the small
 * helpers, and each helper ends with host.run() before the test asserts anything. Every
 * MediaPlayer data source is an asset that ShadowMediaPlayer knows by the asset's offset, with a
 * fixed duration in milliseconds. Time only moves when idle() advances the main looper, so track
 * ends and progress updates happen exactly when a test asks for them.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the screen: rows, buttons, the menu and the seek bar drive the real AudioService,
 * and its broadcasts update the bar.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackScreenTest
{
    /** The shipped tracks, as the screen lists them. */
    private static final String[] TITLES = {"Canto do Mar", "Lambu ao Vento", "Peroxo"};

    /**
     * Made afresh for each test; its audio field is the service every assertion reads.
     */
    private Host host;

    private AudioService audio;

    /**
     * Set by start(); every other helper reads it, so each test calls start() before touching the
     * screen.
     */
    private Audio474211 screen;

    @Before
    public void setUp()
            throws IOException
    {
        // The shadow names a file descriptor source by the descriptor object; an asset's offset in
        // the APK names it for good.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Durations are in milliseconds, so rows 0 to 2 last 3000, 4000 and 5000 ms and show
        // totals of 0:03, 0:04 and 0:05; a zero delay means no wait for preparation.
        asset("canto_do_mar.wav", 3000, 0);
        asset("lambu_ao_vento.wav", 4000, 0);
        asset("peroxo.wav", 5000, 0);
        host = new Host();
        audio = host.audio;
    }

    private static void asset(String name, int duration, int preparationDelay)
            throws IOException
    {
        // Only the start offset is kept, so this key is the same one the transform in setUp builds
        // for any descriptor opened on this asset.
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/" + name);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                                       new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
        // Closed once the offset is read; the shadow keeps only the string key.
        afd.close();
    }

    private void start()
            throws ClassNotFoundException
    {
        // setup() takes the activity through create, start and resume, so the list and the bar
        // exist before the first tap.
        screen = Robolectric.buildActivity(Audio474211.class).setup().get();
        host.run();
    }

    private void tap(int row)
            throws ClassNotFoundException
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be tapped.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id)
            throws ClassNotFoundException
    {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id)
            throws ClassNotFoundException
    {
        // Calls the handler directly with a fake item, so the menu never needs to be shown.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private String text(int id)
    {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    /** True when the bar offers pause, false when it offers play. */
    private boolean showsPause()
    {
        // The two buttons swap places: the assertion fails unless exactly one of pause and play is
        // visible.
        boolean pause = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        assertEquals(pause, screen.findViewById(R.id.play).getVisibility() != View.VISIBLE);
        return pause;
    }

    private static void idle(long millis)
    {
        // Advances the main looper's clock and runs everything posted for that span, so progress
        // ticks and a track's end happen here and nowhere else.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int playing()
    {
        // Fails unless something is playing, so the index it returns always belongs to a track
        // that plays.
        assertTrue(audio.isPlaying());
        return audio.getPlaylist().currentIndex();
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheBarShowsIt()
            throws Exception
    {
        start();
        assertFalse(showsPause());

        tap(1);
        assertEquals(1, playing());
        assertEquals(TITLES[1], audio.getCurrentItem().title);
        assertEquals(TITLES[1], text(R.id.track_title));
        assertTrue(showsPause());
        SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Row 1 is the 4000 ms asset, so the bar's maximum is its length in ms and the total reads
        // 0:04.
        assertEquals(4000, bar.getMax());
        assertEquals("0:04", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        // Each frame Robolectric draws moves its clock a little, so times are whole seconds.
        idle(1000);
        // Drawn frames push the clock slightly past 1000 ms, so only the whole seconds are
        // compared, e.g. 1016 / 1000 = 1.
        assertEquals(1, bar.getProgress() / 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseResumeSeekAndStopFromTheControls()
            throws Exception
    {
        start();
        tap(1);
        idle(1000);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertFalse(showsPause());
        // Saved so the resume below can be checked against it.
        int at = audio.getPosition();

        // Play resumes the paused track where it was.
        click(R.id.play);
        assertEquals(1, playing());
        // At least the paused position, since the clock may move a little while play resumes.
        assertTrue(audio.getPosition() >= at);
        assertTrue(showsPause());

        SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Half the width lands near the middle of the 4000 ms range, roughly 2000 ms, which is why
        // more than 1000 is expected.
        drag(bar, bar.getPaddingLeft(), bar.getWidth() / 2);
        int progress = bar.getProgress();
        assertTrue(progress > 1000);
        // The drag reaches both the service position and the time label, with the label using the
        // same TimeFormat as the screen.
        assertEquals(progress, audio.getPosition());
        assertEquals(TimeFormat.format(progress), text(R.id.time_current));

        menu(R.id.stop);
        assertFalse(audio.hasTrack());
        assertFalse(showsPause());
        // Stopping clears the title and resets the time to 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    private static void drag(View view, float fromX, float toX)
    {
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, y, 0));
        // Runs whatever the touch events posted, so the seek is complete before the caller reads
        // the bar.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void nextAndPreviousMoveTheServiceWhilePlayingElseTheScreensCursor()
            throws Exception
    {
        // The service holds another playlist, so the screen's is not playing.
        Playlist other = new Playlist.PlaylistBuilder("other", "other")
                .addTracks(new String[]{"peroxo.wav"}, new String[]{"Other"}, new String[]{""}, new String[]{"asset"})
                .build();
        // Set before start(), so the screen opens while the service holds a playlist that is not
        // the screen's.
        audio.setPlaylist(other);
        start();

        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // Next, next, prev leaves the screen's cursor at 1, while nothing starts and the other
        // playlist stays at 0.
        assertFalse(audio.hasTrack());
        assertEquals(0, other.currentIndex());

        // Play hands the screen's playlist over at its moved cursor.
        click(R.id.play);
        // Play starts the cursor's row, which is 1.
        assertEquals(1, playing());

        click(R.id.next);
        // While playing, next moves the service itself and the title follows it.
        assertEquals(2, playing());
        assertEquals(TITLES[2], text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        // Two prevs from 2 step back through 1 to 0.
        assertEquals(0, playing());
        assertEquals(TITLES[0], text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousBeforeAnythingPlaysOnlyMoveTheCursor()
            throws Exception
    {
        start();
        // Next from row 0 moves only the cursor, to 1.
        click(R.id.next);
        assertFalse(audio.hasTrack());
        click(R.id.play);
        assertEquals(1, playing());

        menu(R.id.stop);
        // After stop nothing plays, so prev only moves the cursor back from 1 to 0.
        click(R.id.prev);
        assertFalse(audio.hasTrack());
        click(R.id.play);
        assertEquals(0, playing());
    }

    @Test
    public void aTrackThatEndsMovesOnByTheMenusRepeatMode()
            throws Exception
    {
        start();

        // OFF stops after the last track.
        tap(2);
        // 5000 ms is exactly row 2's length, so it ends; as the last track with repeat off,
        // nothing follows it.
        idle(5000);
        assertFalse(audio.hasTrack());
        assertFalse(showsPause());
        assertEquals("", text(R.id.track_title));

        // ALL_TRACKS wraps to the first.
        menu(R.id.repeat_mode_all);
        tap(2);
        // With ALL_TRACKS the end of row 2 wraps to row 0, whose 3000 ms shows as 0:03.
        idle(5000);
        assertEquals(0, playing());
        assertEquals(TITLES[0], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));

        // ONE_TRACK plays it again.
        menu(R.id.repeat_mode_single);
        // 4000 ms passes track 0's 3000 ms end, and ONE_TRACK keeps the index at 0 afterwards.
        idle(4000);
        assertEquals(0, playing());
        assertEquals(TITLES[0], text(R.id.track_title));
    }

    @Test
    public void aTrackThatFailsToPrepareShowsTheError()
            throws Exception
    {
        ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // Keeps the shadow of the last MediaPlayer created, which is the one made for row 2 when
        // it is tapped.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        // A negative delay never prepares.
        asset("peroxo.wav", 5000, -1);
        start();

        tap(2);
        // The error is sent by hand, because a player that never prepares raises nothing on its
        // own.
        created[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Runs the work the error posted without moving the clock.
        idle(0);
        assertFalse(audio.hasTrack());
        assertFalse(showsPause());
        // The failure takes the place of the title, naming the track that could not play.
        assertEquals("Unable to play " + TITLES[2], text(R.id.track_title));
    }
}
