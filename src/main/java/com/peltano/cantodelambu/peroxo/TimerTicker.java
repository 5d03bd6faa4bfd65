/*
 * Repeats a task on the main looper. Each tick runs the task, then reposts itself 500 ms later, so
 * the interval counts from the end of one run. start and stop both work on the single Runnable
 * built in the constructor.
 */
package com.peltano.cantodelambu.peroxo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start until stop.
 */
final class TimerTicker
{
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    TimerTicker(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public final void run()
            {
                task.run();
                handler.postDelayed(this, 500L);
            }
        };
    }

    void start()
    {
        // A second start restarts the ticks rather than doubling them.
        stop();
        handler.post(tick);
    }

    void stop()
    {
        // Only one tick is ever pending, so removing it ends the chain.
        handler.removeCallbacks(tick);
    }
}
