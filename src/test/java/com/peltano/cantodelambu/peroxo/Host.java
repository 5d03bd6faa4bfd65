package com.peltano.cantodelambu.peroxo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

/**
 * Plays the system's part for the app's services under Robolectric, where a started or bound
 * service is only recorded: the bound services are real instances handed to the app's
 * connections, and run() hands every intent the app started on to its service.
 */
final class Host
{
    static final Intent AUDIO_BIND =
            new Intent("com.peltano.cantodelambu.peroxo.audio.action.START");

    final Application app = RuntimeEnvironment.getApplication();

    final AudioService audio;

    final AudioCacheService cache;

    private final Intent cacheBind = new Intent(app, AudioCacheService.class);

    private int startId;

    Host()
    {
        resetBroadcasts();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        AUDIO_BIND.setClass(app, AudioService.class);
        ShadowApplication shadow = shadowOf(app);
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                AUDIO_BIND, new ComponentName(app, AudioService.class), audio.onBind(null));
        shadow.setComponentNameAndServiceForBindServiceForIntent(
                cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(null));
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
        while((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // Robolectric records a bind among the started services; a bind starts nothing.
            if(!intent.filterEquals(AUDIO_BIND) && !intent.filterEquals(cacheBind))
            {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if(type == AudioService.class)
                {
                    audio.onStartCommand(intent, 0, ++ startId);
                }
                else if(type == AudioCacheService.class)
                {
                    cache.onStartCommand(intent, 0, ++ startId);
                }
                else
                {
                    Robolectric.buildIntentService((Class<IntentService>)type, intent)
                               .create().startCommand(0, ++ startId).destroy();
                }
            }
            idle();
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
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
