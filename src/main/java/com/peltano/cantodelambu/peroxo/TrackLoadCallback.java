package com.peltano.cantodelambu.peroxo;

/**
 * Only error codes -3 and -1 record the failing url in lastBadHtml; any other code is dropped with
 * no effect.
 */
final class TrackLoadCallback implements MetadataLoader.Listener {
    final Audio474211 owner;
    final AudioItem item;

    TrackLoadCallback(Audio474211 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(StreamMetadata result) {
        owner.fetchTrackMetadata(item, result);
    }

    @Override
    public void onResult(String url, int errorCode) {
        switch (errorCode) {
            case -3: {
                owner.lastBadHtml = url;
                return;
            }
            case -1: {
                owner.lastBadHtml = url;
                return;
            }
        }
    }
}
