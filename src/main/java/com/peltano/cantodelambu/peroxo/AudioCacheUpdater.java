/*
 * Applies one finished download to a cache file, reading the file when no map is in memory, then
 * writes it through the inherited save on the same worker thread. As a subclass of
 * AudioCacheSaver, it also enters the foreground in onCreate.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after its cache file had stopped being the current one: KEY is
 * marked downloaded and cached, its file at PATH, in the cache file AUDIO_CACHE_FILENAME. It
 * broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater
        extends AudioCacheSaver
{
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.KEY");

        // The map in memory while the cache service holds it, else the file's, else a new one.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try
        {
            if(map == null)
            {
                // FileNotFoundException is an IOException, so a missing file also falls back to a
                // new map.
                map = AudioCacheMap.read(this, fileName);
            }
        }
        catch(IOException | JSONException e)
        {
            map = new AudioCacheMap(null);
        }

        // Only the file name is stored; getPath joins it with the cache directory.
        map.setFileName(key, new File(intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.PATH")).getName());
        map.setCached(key, true);
        // State is set last because only setState notifies statusListener, which then finds the
        // name and pin already in place.
        map.setState(key, CacheItem.CacheState.DOWNLOADED);

        save(intent, "com.peltano.cantodelambu.peroxo.AudioCacheUpdater.broadcast.", map, fileName);
    }
}
