/*
 * Callback through which a tag read hands back its result.
 */
package com.peltano.cantodelambu.peroxo;

/**
 * Hears a track's tags, or null when it has none.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
