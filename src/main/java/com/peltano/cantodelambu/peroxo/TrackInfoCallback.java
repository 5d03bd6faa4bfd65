package com.peltano.cantodelambu.peroxo;

// Info callback
final class TrackInfoCallback implements TrackInfoListener
{
	final Audio474211 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio474211 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is dismissed before dialog 2 is shown with the collected info.
		owner.removeDialog(3);
		owner.onTrackInfoRequestDone();
		owner.trackInfoTitle = item.title;
		
		// A null info leaves artist, album and year as empty strings rather than null.
		// A null info still opens the dialog. Artist, album and year become empty strings so
		// nothing carries over from an earlier track.
		if(null != info)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is always blanked here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// showingTrackInfo is set after onTrackInfoFieldsSet and before prepareTrackInfoDialog, so
		// the dialog is prepared with the flag already true.
		owner.onTrackInfoFieldsSet();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
