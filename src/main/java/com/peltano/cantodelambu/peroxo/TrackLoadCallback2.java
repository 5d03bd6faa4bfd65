package com.peltano.cantodelambu.peroxo;

final class TrackLoadCallback2 implements MetadataLoader.Listener {
    final Audio474208 owner;
    final AudioItem item;

    TrackLoadCallback2(Audio474208 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(StreamMetadata result) {
        owner.fetchTrackMetadata(this.item, result);
    }

    @Override
    public void onResult(String url, int errorCode) {
        // Only an error answer or a page that is no status page stores the failing url in
        // lastBadHtml on the owner; every other code is silently ignored.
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
