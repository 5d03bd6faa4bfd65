package com.peltano.cantodelambu.peroxo;

final class Audio474211$17
	implements TrackInfoListener
{
	final com.peltano.cantodelambu.peroxo.Audio474211 outer;
	final AudioItem item;
	// Retrieve track information...
	Audio474211$17(final Audio474211  this$0, final AudioItem item)
	{
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo mp3Info)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		outer.removeDialog(3);

		// Prepare the relevant fields for display...
		outer.onTrackInfoRequestDone();
		outer.trackInfoTitle = item.title;
		// With no mp3Info the fields are set to empty strings rather than null, the same as in
		// Audio474211$18.
		if (mp3Info != null)
		{
			outer.trackInfoArtist = mp3Info.artist;
			outer.trackInfoAlbum = mp3Info.album;
			outer.trackInfoYear = mp3Info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.onTrackInfoFieldsSet();

		// Show the track info modal dialog...
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
