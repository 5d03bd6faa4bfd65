/*
 * Called when a track info lookup finishes: it copies the item's title and description and the
 * lookup's artist, album and year into the owner's track info fields, then shows the info dialog.
 */
package com.peltano.cantodelambu.peroxo;

// Info callback
final class TrackInfoCallback2 implements TrackInfoListener {
    final Audio474208 owner;
    final AudioItem item;

    TrackInfoCallback2(final Audio474208 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.onTrackInfoRequestDone();
        owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty, and the dialog still opens.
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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.onTrackInfoFieldsSet();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
