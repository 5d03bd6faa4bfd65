/*
 * Runs once per process before any activity or service is created; it sets NetworkStatus's static
 * context and the audio download directory under the cache dir.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.Application;

import java.io.File;

/**
 * The application: it hands its context to the parts that have none of their own.
 */
public class AudioApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        NetworkStatus.context = this;
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
    }
}
