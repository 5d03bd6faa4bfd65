package com.peltano.cantodelambu.peroxo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist. The playlist managers put the playlists they load in a cache,
 * where a PLAY intent finds its playlist by id.
 */
public class AudioService
        extends Service
{
    public enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /** Playlists by id; the managers write it from their worker threads. */
    private static final Map<String, Playlist> cache = new HashMap<String, Playlist>();

    static void addToCache(Playlist playlist)
    {
        synchronized(cache)
        {
            cache.put(playlist.id, playlist);
        }
    }

    static void removeFromCache(Playlist playlist)
    {
        synchronized(cache)
        {
            cache.remove(playlist.id);
        }
    }

    static Playlist getCachedPlaylist(String id)
    {
        synchronized(cache)
        {
            return cache.get(id);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }
}
