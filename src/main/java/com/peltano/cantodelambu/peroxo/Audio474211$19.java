package com.peltano.cantodelambu.peroxo;

import android.widget.Toast;

final class Audio474211$19
	implements Runnable
{
	final com.peltano.cantodelambu.peroxo.Audio474211 outer;

	Audio474211$19(final Audio474211 this$0)
	{
		outer = this$0;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
