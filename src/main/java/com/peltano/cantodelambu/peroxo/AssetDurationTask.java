package com.peltano.cantodelambu.peroxo;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset's sound file for what its head tells of it.
 */
final class AssetDurationTask
        extends MetadataFetchTask<AssetFileDescriptor>
{
    AssetDurationTask(MetadataLoader.OnMetadataLoadedListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors)
    {
        // Closing the stream closes the descriptor too.
        try(InputStream in = descriptors[0].createInputStream())
        {
            return readSoundHead(in);
        }
        catch(IOException e)
        {
            return StreamMetadata.empty();
        }
    }
}
