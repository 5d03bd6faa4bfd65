package com.peltano.cantodelambu.peroxo;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio474201 owner;
	final AudioItem item;
	
	TrackInfoCallback(Audio474201 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is dismissed before dialog 2 is shown with the collected info.
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		
		// A null trackInfo leaves artist, album and year as empty strings rather than null.
		if(null != trackInfo)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album; 
			owner.trackInfoYear = trackInfo.year; 
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// trackInfoShowing is set after restoreTrackInfoPrefs and before saveTrackInfoPrefs, so
		// the save runs with the flag already true.
		owner.restoreTrackInfoPrefs();
		owner.trackInfoShowing = true;
		owner.saveTrackInfoPrefs();
		owner.showDialog(2);
	}
}
