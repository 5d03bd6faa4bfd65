/*
 * Connects an asset's AssetFileDescriptor to the tag-reading flow of MetadataFetchTask.TagReader,
 * passing the listener and failure callback through unchanged.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset's sound through its descriptor.
 */
final class AssetDurationTask
        extends MetadataFetchTask.TagReader<AssetFileDescriptor>
{
    AssetDurationTask(TrackInfoListener listener, Runnable onFailure)
    {
        super(listener, onFailure);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor)
            throws IOException
    {
        try
        {
            // The offset and length confine the retriever to this asset's bytes inside the file
            // the descriptor points into. The finally closes the descriptor even when
            // setDataSource throws.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                    descriptor.getLength());
        }
        finally
        {
            descriptor.close();
        }
    }
}
