/*
 * Holds a stream's online flag, four listener counts, bitrate and current title, none of which
 * change after construction. empty() hands out one shared instance with all zeros and an empty
 * title.
 */
package com.peltano.cantodelambu.peroxo;

/**
 * What is known of a stream: whether its server is online, its listeners, its bitrate in kbps
 * and the title now playing.
 */
final class StreamMetadata
{
    /**
     * Built once when the class loads. A new StreamMetadata with the same zeros would still not
     * count as empty, because the empty check is by identity.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    // 0 when offline, any other value when online.
    final int online;

    final int currentListeners;

    final int totalListeners;

    final int peakListeners;

    final int maxListeners;

    final int bitrate;

    /**
     * Private, unlike the counts; it is read through getNowPlaying.
     */
    private final String nowPlaying;

    StreamMetadata(int online, int currentListeners, int totalListeners, int peakListeners,
                   int maxListeners, int bitrate, String nowPlaying)
    {
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    /**
     * The shared instance that stands for nothing learned. Callers compare against it by identity.
     */
    static StreamMetadata empty()
    {
        return EMPTY;
    }

    String getNowPlaying()
    {
        return nowPlaying;
    }
}
