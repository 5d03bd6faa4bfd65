/*
 * Writes an in-memory cache map to disk on a background thread while running as a foreground
 * service, then reports by local broadcast. onHandleIntent looks up the map registered under the
 * file name and passes it to save. AudioCacheUpdater reuses save with its own broadcast prefix and
 * its own map.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's files. It broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver
        extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // It is started with startForegroundService, so it has to enter the foreground at once.
        // The channel is AudioCacheService's, which starts it.
        startForeground(R.id.audio_cache_notification,
                        new NotificationCompat.Builder(this, "audio_cache")
                                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");

        save(intent, "com.peltano.cantodelambu.peroxo.AudioCacheSaver.broadcast.",
             AudioCacheService.getCacheMap(fileName), fileName);
    }

    /**
     * Writes map to fileName and broadcasts prefix SAVED, or prefix ERROR, with the request's
     * extras.
     */
    final void save(Intent request, String prefix, AudioCacheMap map, String fileName)
    {
        String result = "SAVED";

        try
        {
            // Only IOException and JSONException become ERROR; the broadcast is sent in either
            // case.
            map.write(this, fileName);
        }
        catch(IOException | JSONException e)
        {
            result = "ERROR";
        }

        // The prefix gives each subclass its own actions. For example, the updater's prefix with
        // SAVED gives ...AudioCacheUpdater.broadcast.SAVED, so listeners of the saver never hear
        // the updater.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(prefix + result).putExtras(request));
    }
}
