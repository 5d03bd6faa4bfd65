/*
 * Loads one cache file into memory on the IntentService's single worker thread, so requests run
 * one at a time in arrival order. The outcome becomes the action suffix that listeners filter on.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map under that name
 * (AudioCacheService.putCacheMap). It broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader
        extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.FILENAME");
        String result = "LOADED";

        try
        {
            // The map is registered only when reading and parsing both succeed; on failure nothing
            // is put, and only the broadcast reports it.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
        }
        catch(FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException | JSONException e)
        {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.peltano.cantodelambu.peroxo.AudioCacheLoader.broadcast." + result);
        // putExtras copies every extra of the request, so a listener can tell which file and which
        // follow-up the broadcast belongs to.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.putExtras(intent));
    }
}
