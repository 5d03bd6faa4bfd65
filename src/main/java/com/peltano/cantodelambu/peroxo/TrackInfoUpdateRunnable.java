/*
 * Shows track info for the Audio474211 owner when no lookup result exists. It takes only the
 * item's title and description, sets every other field to empty, and opens dialog 2.
 */
package com.peltano.cantodelambu.peroxo;

// Info update Runnable
final class TrackInfoUpdateRunnable implements Runnable {
    final Audio474211 owner;
    final AudioItem item;

    TrackInfoUpdateRunnable(Audio474211 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.onTrackInfoRequestDone();
        // Here the dialog is prepared before the fields are filled, while TrackInfoCallback2
        // prepares it after filling them.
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
