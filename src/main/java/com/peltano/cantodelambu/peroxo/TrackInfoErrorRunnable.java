/*
 * Runs when a track info lookup fails: it removes the owner's dialog 3 and shows a long toast with
 * the error string.
 */
package com.peltano.cantodelambu.peroxo;

import android.widget.Toast;

// Info error runnable
final class TrackInfoErrorRunnable implements Runnable {
    final Audio474211 owner;

    TrackInfoErrorRunnable(Audio474211 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
