/*
 * Same steps as TrackInfoUpdateRunnable, but for the Audio474208 owner. It fills only the item's
 * title and description and empties the other fields before opening dialog 2.
 */
package com.peltano.cantodelambu.peroxo;

// Info update Runnable
final class TrackInfoUpdateRunnable2 implements Runnable {
    final Audio474208 owner;
    final AudioItem item;

    TrackInfoUpdateRunnable2(final Audio474208 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.onTrackInfoRequestDone();
        // As in TrackInfoUpdateRunnable, the dialog is prepared before the fields it shows are
        // set.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.onTrackInfoFieldsSet();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
