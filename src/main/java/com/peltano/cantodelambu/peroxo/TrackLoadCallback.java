package com.peltano.cantodelambu.peroxo;

/**
 * Only an error answer or a page that is no status page records the failing url in lastBadHtml;
 * any other code is dropped with no effect.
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
            case MetadataLoader.ERROR_ANSWER: {
                owner.lastBadHtml = url;
                return;
            }
            case MetadataLoader.NOT_A_STATUS_PAGE: {
                owner.lastBadHtml = url;
                return;
            }
        }
    }
}
