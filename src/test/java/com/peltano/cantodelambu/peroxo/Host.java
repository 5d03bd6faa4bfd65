/*
 * Stands in for the system under Robolectric: it creates a real AudioCacheService and AudioService
 * and registers each binder with the shadow application, so the app's bindService calls receive
 * them. run() idles the main looper and hands every recorded service start to the matching held
 * instance, or to a new IntentService of the intent's class. Construction order matters:
 * broadcasts are reset first, and the cache binder is registered before the audio service is
 * created. One startId counter serves every dispatched start, and cacheStarted decides whether
 * screenUnbound ends the cache service.
 */
package com.peltano.cantodelambu.peroxo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Plays the system's part for the app's services under Robolectric, where a started or bound
 * service is only recorded: the bound services are real instances handed to the app's
 * connections, and run() hands every intent the app started on to its service.
 */
final class Host
{
    /**
     * Static and given its class by every Host, then compared with filterEquals in run() to skip
     * binds.
     */
    static final Intent AUDIO_BIND =
            new Intent("com.peltano.cantodelambu.peroxo.audio.action.START");

    final Application app = RuntimeEnvironment.getApplication();

    final AudioService audio;

    final AudioCacheService cache;

    /**
     * Registered for binding and skipped by run() when it shows up among started services.
     */
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    private int startId;

    /**
     * Set once any intent is handed to the cache service; a started cache service outlives the
     * screen's unbind.
     */
    private boolean cacheStarted;

    Host()
    {
        resetBroadcasts();
        // The audio service binds the cache service as it is created.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // The class is set before registering, so the registered intent names the component.
        AUDIO_BIND.setClass(app, AudioService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                AUDIO_BIND, new ComponentName(app, AudioService.class), audio.onBind(null));
        // Robolectric records the audio service's bind among the started services.
        shadow.clearStartedServices();
    }

    /**
     * Runs the services the app started, and those they start, until none is left.
     */
    @SuppressWarnings("unchecked")
    void run()
            throws ClassNotFoundException
    {
        idle();
        Intent intent;
        // Intents that services start during dispatch are recorded and picked up by later rounds,
        // so the loop ends only when none is left.
        while((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // Robolectric records a bind among the started services; a bind starts nothing.
            if(!intent.filterEquals(AUDIO_BIND) && !intent.filterEquals(cacheBind))
            {
                // Every started intent must name its component for its class to be looked up.
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if(type == AudioService.class)
                {
                    audio.onStartCommand(intent, 0, ++ startId);
                }
                else if(type == AudioCacheService.class)
                {
                    cacheStarted = true;
                    cache.onStartCommand(intent, 0, ++ startId);
                }
                else
                {
                    // Each intent gets a new service instance that is destroyed after its one
                    // command.
                    Robolectric.buildIntentService((Class<IntentService>)type, intent)
                               .create().startCommand(0, ++ startId).destroy();
                }
            }
            // Posts and broadcasts from this command run before the next intent is taken.
            idle();
        }
    }

    /**
     * The screen has unbound the cache service: the system ends it unless it was started.
     */
    void screenUnbound()
    {
        if(!cacheStarted)
        {
            cache.onDestroy();
        }
    }

    /**
     * A test's app gets a new LocalBroadcastManager: the shared one would still deliver to the
     * receivers of the activities and services of the tests before it.
     */
    static void resetBroadcasts()
    {
        try
        {
            // Nulling the support manager's static instance makes the next getInstance build a
            // new, empty one.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch(ReflectiveOperationException e)
        {
            // A missing field fails the test at once.
            throw new AssertionError(e);
        }
    }

    /**
     * Hands the screen a playlist the way its playlist manager does: in the manager's slot, with
     * its PLAYLIST_LOADED broadcast.
     */
    void load(Playlist playlist)
    {
        // Sets the manager's slot before broadcasting, so the screen finds the playlist when the
        // broadcast arrives.
        Audio474211_PlaylistManager.setLoadedPlaylist(playlist);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio474211_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        idle();
    }

    /**
     * Long-presses the screen's row and picks the entry with this title from the menu it shows;
     * false when the menu has none.
     */
    static boolean pick(Activity screen, int row, String title)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        idle();
        // The long press must be handled, or the row showed no menu.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        idle();
        // The dialog shown last is the row menu this long press opened.
        ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        for(int i = 0; i < menu.getCount(); i ++)
        {
            if(title.equals(((MenuItem)menu.getItemAtPosition(i)).getTitle().toString()))
            {
                // Position and id are both the index.
                menu.performItemClick(null, i, i);
                return true;
            }
        }
        return false;
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
