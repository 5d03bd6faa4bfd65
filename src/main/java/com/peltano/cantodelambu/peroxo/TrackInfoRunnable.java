package com.peltano.cantodelambu.peroxo;

/**
 * This shows dialog 2 with only the item's own title and description. Artist, album and year are
 * cleared.
 */
final class TrackInfoRunnable implements Runnable
{
	final Audio474201 owner;
	final AudioItem item;
	
	TrackInfoRunnable(Audio474201 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		// Unlike TrackInfoCallback, this saves prefs before the fields are set and before
		// trackInfoShowing becomes true.
		owner.saveTrackInfoPrefs();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = ""; 
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.restoreTrackInfoPrefs();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
