/*
 * Holds the callback type that AudioCacheMap.setState calls when an item's state actually changes.
 */
package com.peltano.cantodelambu.peroxo;

/**
 * What watches the download cache. A StatusListener hears each change of an item's state.
 */
public interface AudioCacheObserver
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
