/*
 * Runs each of four IntentService playlist managers through its own LOAD, EXPAND, SAVE and CANCEL
 * intents and checks what it reports. The parameters give, for each manager, its class, its action
 * prefix, its extras prefix, the setter that hands it a playlist and the reader of its stored
 * status. A local receiver turns every broadcast caught into a word, and finish() joins those
 * words with the status read afterwards into one string, which each test compares whole. Track
 * arrays come from the test itself: start() swaps the service's base context for one whose
 * Resources return arrays[id], and expand() sends ids 0 to 3.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each of the four playlist managers, run through its own intents, with the broadcasts it sends
 * and the status it stores.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * The extras prefix shared by three managers; Audio474206 is given its own in managers().
     */
    private static final String EXTRAS = "com.peltano.cantodelambu.peroxo.PlaylistManager.extra.";

    private static final String FILE = "radio.json";

    /**
     * One day in milliseconds, 86,400,000: a max age wide enough that a file saved moments earlier
     * is fresh.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        // One row per manager, in constructor order; the {0} in the name shows the class in each
        // test's name.
        return Arrays.asList(new Object[][]{
                {Audio474201_PlaylistManager.class, Audio474201_PlaylistManager.getActionPrefix(), EXTRAS,
                 (Consumer<Playlist>)Audio474201_PlaylistManager::setPlaylist,
                 (Function<ContextWrapper, PlaylistStatus>)Audio474201_PlaylistManager::getStatus},
                {Audio474206_PlaylistManager.class, Audio474206_PlaylistManager.getActionPrefix(),
                 "com.example.musicapp.player.PlaylistManager.extra.",
                 (Consumer<Playlist>)Audio474206_PlaylistManager::setCurrentPlaylist,
                 (Function<ContextWrapper, PlaylistStatus>)Audio474206_PlaylistManager::getStatus},
                {Audio474208_PlaylistManager.class, Audio474208_PlaylistManager.getActionPrefix(), EXTRAS,
                 (Consumer<Playlist>)Audio474208_PlaylistManager::setLoadedPlaylist,
                 (Function<ContextWrapper, PlaylistStatus>)Audio474208_PlaylistManager::getStatus},
                {Audio474211_PlaylistManager.class, Audio474211_PlaylistManager.getActionPrefix(), EXTRAS,
                 (Consumer<Playlist>)Audio474211_PlaylistManager::setLoadedPlaylist,
                 (Function<ContextWrapper, PlaylistStatus>)Audio474211_PlaylistManager::getStatus}});
    }

    private final Class<? extends IntentService> type;

    private final String actions;

    private final String extras;

    private final Consumer<Playlist> setPlaylist;

    private final Function<ContextWrapper, PlaylistStatus> status;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gathers broadcast words until finish() reads it and clears it.
     */
    private final StringBuilder caught = new StringBuilder();

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = intent.getStringExtra(extras + "STATUS");
            // Strips the action prefix and "broadcast." to leave the bare name; for example, a
            // NOT_LOADED broadcast with STATUS STALE appends "PLAYLIST_NOT_LOADED(STALE) ".
            caught.append(intent.getAction().substring(actions.length() + "broadcast.".length()))
                  .append(status == null ? "" : "(" + status + ")")
                  .append(' ');
        }
    };

    /**
     * Made for each test in listen() and closed in stop().
     */
    private TestServer server;

    /** The track arrays EXPAND reads, by resource id 0 to 3. */
    private String[][] arrays;

    public PlaylistManagerTest(Class<? extends IntentService> type, String actions, String extras,
                               Consumer<Playlist> setPlaylist, Function<ContextWrapper, PlaylistStatus> status)
    {
        this.type = type;
        this.actions = actions;
        this.extras = extras;
        this.setPlaylist = setPlaylist;
        this.status = status;
    }

    @Before
    public void listen()
            throws IOException
    {
        Host.resetBroadcasts();
        server = new TestServer();
        IntentFilter filter = new IntentFilter();
        // Only these five names are heard, so any other broadcast leaves no word in caught.
        for(String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(actions + "broadcast." + name);
        }
        // A filter must list every category an intent carries, so this lets broadcasts tagged with
        // the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The screen hands each manager the playlist it expands or saves.
        setPlaylist.accept(new Playlist.PlaylistBuilder("radio", "Radio").build());
    }

    @After
    public void stop()
    {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    private Intent intent(String action, String filename)
    {
        // The action is prefix + "action." + name, and the filename extra uses this manager's own
        // extras prefix.
        return new Intent(actions + "action." + action).putExtra(extras + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge)
    {
        return intent("LOAD", filename).putExtra(extras + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Expands an asset track and the .m3u at path on the test server, and saves to FILE. */
    private Intent expand(String m3uPath)
    {
        // The rows are files, titles, descriptions and types, so resource id i reads row i; track
        // 0 is an asset and track 1 is the .m3u at the server's url.
        arrays = new String[][]{{"intro.wav", server.url(m3uPath)}, {"Intro", "Radio"}, {"", "Live"}, {"asset", "m3u"}};
        // With SAVE_AFTER_EXPANDING, a successful expansion sends PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED.
        Intent intent = intent("EXPAND", FILE).putExtra(extras + "SAVE_AFTER_EXPANDING", true);
        String[] ids = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for(int i = 0; i < ids.length; i++)
        {
            intent.putExtra(extras + ids[i], i);
        }
        return intent;
    }

    /** A created manager for intent whose resources hold the test's arrays. */
    private IntentServiceController<? extends IntentService> start(Intent intent)
    {
        // create() runs onCreate with the real base context; the swap below happens afterwards, so
        // only handling the intent sees the test arrays.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
        IntentService service = controller.get();
        Resources real = service.getResources();
        // Built from the real assets, metrics and configuration, so every lookup other than
        // getStringArray behaves as the app's would.
        final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration())
        {
            @Override
            public String[] getStringArray(int id)
            {
                return arrays[id];
            }
        };
        // ContextWrapper.getResources delegates to mBase, so replacing the service's base makes it
        // get these Resources, while the new base still passes every other call on to the old one.
        ReflectionHelpers.setField(ContextWrapper.class, service, "mBase", new ContextWrapper(service.getBaseContext())
        {
            @Override
            public Resources getResources()
            {
                return resources;
            }
        });
        return controller;
    }

    /** Runs intent through a new manager, as one started by the app. */
    private String run(Intent intent)
    {
        // handleIntent runs the work on the test thread, so it has finished by the time finish()
        // reads anything.
        return finish(start(intent).handleIntent());
    }

    /** The broadcasts caught, each with its STATUS, then the status getStatus reads. */
    private String finish(IntentServiceController<? extends IntentService> controller)
    {
        // Local broadcasts are delivered through the main looper, so idling it is what fills
        // caught.
        shadowOf(getMainLooper()).idle();
        controller.destroy();
        String result = caught + "-> " + status.apply(app);
        // Cleared, so a second run in the same test starts with no words.
        caught.setLength(0);
        return result;
    }

    @Test
    public void expandLoadAndSaveThroughItsIntents()
    {
        server.serve("/radio.m3u", "audio/x-mpegurl", "#EXTINF:-1,Morning\nmorning.mp3\n");

        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED -> SAVED", run(expand("/radio.m3u")));
        assertEquals("PLAYLIST_LOADED -> FRESH", run(load(FILE, DAY)));
        // "radio" is the id of the playlist handed over in listen(); loading puts it in
        // AudioService's cache.
        Playlist loaded = AudioService.getCachedPlaylist("radio");
        // Two items: the asset, then the one EXTINF entry, whose relative morning.mp3 resolves
        // against the .m3u's url.
        assertEquals(2, loaded.size());
        assertEquals("Morning", loaded.getItem(1).title);
        assertEquals(server.url("/morning.mp3"), loaded.uriAt(1));
        // SAVE writes the playlist the manager holds under a new name.
        assertEquals("PLAYLIST_SAVED -> SAVED", run(intent("SAVE", "copy.json")));
        assertTrue(new File(app.getFilesDir(), "copy.json").exists());
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStaleUnlessTheMaxAgeIsZero()
            throws InterruptedException
    {
        run(intent("SAVE", FILE));
        // The sleep makes the saved file older than the 10 ms max age used below.
        Thread.sleep(50);

        assertEquals("PLAYLIST_NOT_LOADED(STALE) -> STALE", run(load(FILE, 10)));
        // The same file with a zero max age loads as FRESH.
        assertEquals("PLAYLIST_LOADED -> FRESH", run(load(FILE, 0)));
    }

    @Test
    public void loadReportsAMissingAnUnreadableAndAnUnnamedFile()
            throws IOException
    {
        // Written straight into files, so the file exists but cannot be read as a playlist.
        OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes(StandardCharsets.UTF_8));
        out.close();

        assertEquals("PLAYLIST_NOT_LOADED(NOT_FOUND) -> NOT_FOUND", run(load("missing.json", DAY)));
        assertEquals("PLAYLIST_NOT_LOADED(ERROR_LOADING) -> ERROR_LOADING", run(load("bad.json", DAY)));
        // An empty filename gives ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR(ERROR_LOADING) -> ERROR_LOADING", run(load("", DAY)));
    }

    @Test
    public void aBadM3uFailsTheExpansion()
    {
        assertEquals("ERROR(ERROR_EXPANDING) -> ERROR_EXPANDING", run(expand("/missing.m3u")));
    }

    @Test
    public void cancelStopsAnExpansionUnderWay()
            throws InterruptedException
    {
        server.serve("/slow.m3u", 200, "audio/x-mpegurl", "a.mp3\nb.mp3\n".getBytes(StandardCharsets.UTF_8), 1000);
        final IntentServiceController<? extends IntentService> controller = start(expand("/slow.m3u"));
        // As in the app, the work runs on a worker thread while CANCEL arrives on the main one.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, controller.getIntent())));
        worker.start();
        // Waiting for the first request makes sure the worker is inside the expansion before
        // CANCEL is sent.
        while(server.hits("/slow.m3u") == 0)
        {
            Thread.sleep(10);
        }
        // Delivered on the main thread with start id 2, while the expansion is still running.
        controller.get().onStartCommand(new Intent(actions + "action.CANCEL"), 0, 2);
        // The worker must end before finish(), so that the ERROR broadcast is already posted.
        worker.join();

        assertEquals("ERROR(CANCELLED_EXPANDING) -> CANCELLED_EXPANDING", finish(controller));
    }
}
