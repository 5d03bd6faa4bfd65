package com.peltano.cantodelambu.peroxo;

/**
 * The type of Audio474211's cacheClient field, which is only ever cleared.
 */
final class CacheClient
{
}
