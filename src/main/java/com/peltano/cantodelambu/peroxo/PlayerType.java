/*
 * Its only value is STREAM; no other way of playing is defined.
 */
package com.peltano.cantodelambu.peroxo;

/**
 * How the screen's tracks are played.
 */
enum PlayerType
{
    STREAM
}
