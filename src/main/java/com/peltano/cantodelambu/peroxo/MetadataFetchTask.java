package com.peltano.cantodelambu.peroxo;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The common base of the track info loaders. A loader works out a StreamMetadata in the
 * background, and its listener gets it on the main thread.
 */
abstract class MetadataFetchTask<Params>
        extends AsyncTask<Params, Void, StreamMetadata>
{
    final MetadataLoader.OnMetadataLoadedListener listener;

    MetadataFetchTask(MetadataLoader.OnMetadataLoadedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        listener.metadataLoaded(this, metadata);
    }

    /**
     * Reads the head of a sound. A WAV sound tells its bitrate in its format chunk; any other
     * sound tells nothing.
     */
    static StreamMetadata readSoundHead(InputStream in)
            throws IOException
    {
        byte[] head = new byte[32];
        new DataInputStream(in).readFully(head);

        // "RIFF", the RIFF size, "WAVE", then the format chunk's "fmt ".
        String tags = new String(head, 0, 16, "US-ASCII");
        if(!tags.startsWith("RIFF") || !tags.endsWith("WAVEfmt "))
        {
            return StreamMetadata.empty();
        }

        // The format chunk holds the bytes per second at offset 28, little-endian. The sound is
        // there to play, so it counts as online.
        int byteRate = ByteBuffer.wrap(head, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return new StreamMetadata(1, 0, 0, 0, 0, byteRate * 8 / 1000, "");
    }
}
