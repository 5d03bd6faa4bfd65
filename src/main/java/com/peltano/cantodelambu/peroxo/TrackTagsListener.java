/*
 * Receives the tags read for one AudioItem. It writes them, together with the item's own title and
 * description, into the fields of Audio474211, then shows dialog 2.
 */
package com.peltano.cantodelambu.peroxo;

final class TrackTagsListener
	implements TrackInfoListener
{
	final com.peltano.cantodelambu.peroxo.Audio474211 outer;
	final AudioItem item;
	// Retrieve track information...
	TrackTagsListener(final Audio474211 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);

		// Prepare the relevant fields for display...
		outer.onTrackInfoRequestDone();
		// The title comes from the item, not the tags, so it is set even when no tags were found.
		outer.trackInfoTitle = item.title;
		// With no info the fields are set to empty strings rather than null, the same as in
		// NoTrackInfoRunnable.
		if (info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always blank for these tracks.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.onTrackInfoFieldsSet();

		// Show the track info modal dialog...
		outer.showingTrackInfo = true;
		// Runs after every field and showingTrackInfo are set, so the dialog is prepared from this
		// track's values.
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
