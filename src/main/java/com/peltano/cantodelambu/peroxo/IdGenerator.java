/*
 * One static counter for all callers; atomic increments give concurrent callers distinct numbers,
 * the first being 1.
 */
package com.peltano.cantodelambu.peroxo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ on each call, so that no two PendingIntents share one.
 */
final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next()
    {
        return lastId.incrementAndGet();
    }
}
