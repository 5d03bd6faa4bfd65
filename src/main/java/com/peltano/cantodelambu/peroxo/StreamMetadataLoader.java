/*
 * Supplies the source step of MetadataFetchTask.TagReader and passes the listener and failure
 * callback to it unchanged.
 */
package com.peltano.cantodelambu.peroxo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a non-live stream by its URL.
 */
final class StreamMetadataLoader
        extends MetadataFetchTask.TagReader<String>
{
    StreamMetadataLoader(TrackInfoListener listener, Runnable onFailure)
    {
        super(listener, onFailure);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url)
    {
        // The empty header map selects the setDataSource overload that accepts a network URI
        // rather than a file path.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
