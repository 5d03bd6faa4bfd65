/*
 * Tells which player type to use, and returns STREAM whatever the context holds.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Context;

final class PodcastPreferences
{
    static PlayerType getPlayerType(Context context)
    {
        // The app has one player type: AudioService plays every track, asset or stream.
        return PlayerType.STREAM;
    }
}
