/*
 * Runs its steps in a fixed order: remove dialog 3, end the request, prepare the dialog, set the
 * fields, report them set, then set showingTrackInfo before showDialog(2). Title and description
 * come from item; artist, album, year and shoutcast become empty strings.
 */
package com.peltano.cantodelambu.peroxo;

final class NoTrackInfoRunnable
	implements Runnable
{
	final com.peltano.cantodelambu.peroxo.Audio474211 outer;
	final AudioItem item;

	NoTrackInfoRunnable(final Audio474211 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Used when no metadata exists. It fills the same fields as TrackTagsListener does for a null
	 * info, but calls prepareTrackInfoDialog before setting them.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);

		// No track metadata available for this track...
		outer.onTrackInfoRequestDone();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.onTrackInfoFieldsSet();

		// Show the track info modal dialog...
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
