package com.peltano.cantodelambu.peroxo;

/**
 * The type of a field of Audio474208 that nothing uses.
 */
final class MenuItemHolder
{
}
