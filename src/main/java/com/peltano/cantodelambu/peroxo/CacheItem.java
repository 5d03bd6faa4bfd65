/*
 * A plain holder whose public fields callers read and set directly, with no checks: a new item,
 * the same as empty() returns, is in state NONE, not pinned, with an empty localPath and progress
 * 0.
 */
package com.peltano.cantodelambu.peroxo;

/**
 * One entry of an AudioCacheMap: the download and playback state of a uri, whether its file is
 * cached (pinned), the file's name in the map's directory and the playback progress.
 */
public class CacheItem
{
    /**
     * Sent in broadcasts by name, so that CacheState.valueOf turns it back.
     */
    public enum CacheState
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;

    public boolean pinned;

    public String localPath = "";

    public int progress;

    /**
     * A new item of no uri, for a uri that is not tracked.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
