package com.peltano.cantodelambu.peroxo;

// Info callback
final class TrackInfoCallback implements TrackInfoListener {
    final Audio474206 owner;
    final AudioItem item;

    TrackInfoCallback(Audio474206 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.onTrackInfoRequestDone();
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog. Artist, album and year become empty strings so
        // nothing carries over from an earlier track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blanked here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.onTrackInfoFieldsSet();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
