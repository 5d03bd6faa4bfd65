/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows a long toast saying so.
 */
package com.peltano.cantodelambu.peroxo;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio474211 owner;
	UnableToGetTrackInfoRunnable(Audio474211 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
