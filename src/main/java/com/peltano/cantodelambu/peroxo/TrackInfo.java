/*
 * Mutable holder of three tag strings, each null until set.
 */
package com.peltano.cantodelambu.peroxo;

/**
 * A track's tags.
 */
final class TrackInfo
{
    String artist;

    String album;

    String year;
}
