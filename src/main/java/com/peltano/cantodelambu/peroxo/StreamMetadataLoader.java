package com.peltano.cantodelambu.peroxo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads what a non-live stream's own response tells of it: the head of the sound it serves.
 */
final class StreamMetadataLoader
        extends MetadataFetchTask<String>
{
    StreamMetadataLoader(MetadataLoader.OnMetadataLoadedListener listener)
    {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        try(InputStream in = new URL(urls[0]).openStream())
        {
            return readSoundHead(in);
        }
        catch(IOException e)
        {
            // An unreachable stream or an error answer tells nothing.
            return StreamMetadata.empty();
        }
    }
}
