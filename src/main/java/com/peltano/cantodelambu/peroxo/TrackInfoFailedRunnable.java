/*
 * Run when a track's tags cannot be read. It removes dialog 3 from the Audio474211 it holds, then
 * shows a long toast with the unable_to_get_track_info message.
 */
package com.peltano.cantodelambu.peroxo;

import android.widget.Toast;

final class TrackInfoFailedRunnable
	implements Runnable
{
	final com.peltano.cantodelambu.peroxo.Audio474211 outer;

	TrackInfoFailedRunnable(final Audio474211 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
