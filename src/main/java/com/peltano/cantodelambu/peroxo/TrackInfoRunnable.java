package com.peltano.cantodelambu.peroxo;

/**
 * This shows dialog 2 with only the item's own title and description. Artist, album and year are
 * cleared.
 */
final class TrackInfoRunnable implements Runnable
{
	final Audio474211 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio474211 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.onTrackInfoRequestDone();
		// Unlike TrackInfoCallback, this prepares the dialog before the fields are set and before
		// showingTrackInfo becomes true.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = ""; 
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.onTrackInfoFieldsSet();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
