/*
 * Failure path for the Audio474208 owner: it removes dialog 3 and shows the same long error toast.
 */
package com.peltano.cantodelambu.peroxo;

import android.widget.Toast;

// Info error runnable
final class TrackInfoErrorRunnable2 implements Runnable {
    final Audio474208 owner;

    TrackInfoErrorRunnable2(final Audio474208 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
