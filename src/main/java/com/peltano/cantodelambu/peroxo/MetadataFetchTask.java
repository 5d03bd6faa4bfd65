/*
 * Holds only TagReader, which a subclass completes through setSource, telling the retriever where
 * its track is. doInBackground sets the source, reads three tags and releases the retriever.
 * onPostExecute then chooses between onFailure and the listener by the failed flag that
 * doInBackground wrote.
 */
package com.peltano.cantodelambu.peroxo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the track info loaders, which work in the background and report on the main
 * thread: MetadataLoader fetches a live stream's status, the TagReaders read a track's tags.
 */
abstract class MetadataFetchTask<Params, Result>
        extends AsyncTask<Params, Void, Result>
{
    /**
     * Reads a track's tags, artist, album and year, with the platform's retriever. The listener
     * gets them, or null when the track has none of them; a source the retriever cannot read runs
     * onFailure instead.
     */
    abstract static class TagReader<Params>
            extends MetadataFetchTask<Params, TrackInfo>
    {
        private final TrackInfoListener listener;

        private final Runnable onFailure;

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it. It
         * tells a failure apart from a track with no tags, since both return null.
         */
        private boolean failed;

        TagReader(TrackInfoListener listener, Runnable onFailure)
        {
            this.listener = listener;
            this.onFailure = onFailure;
        }

        /**
         * Hands the track to the retriever.
         */
        abstract void setSource(MediaMetadataRetriever retriever, Params source)
                throws IOException;

        @Override
        protected TrackInfo doInBackground(Params... sources)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                // Only the first source is read; further ones passed to execute are ignored.
                setSource(retriever, sources[0]);

                TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Example: a track with only an artist tag gives an info whose album and year are
                // null; with none of the three tags the listener gets null.
                return (info.artist != null || info.album != null || info.year != null) ? info : null;
            }
            catch(IOException | RuntimeException e)
            {
                // RuntimeException is caught too, so a source the retriever rejects with an
                // unchecked exception also ends in onFailure.
                failed = true;
                return null;
            }
            finally
            {
                try
                {
                    retriever.release();
                }
                catch(IOException e)
                {
                    // Nothing is left to read.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info)
        {
            if(failed)
            {
                onFailure.run();
            }
            else
            {
                listener.onTrackInfo(info);
            }
        }
    }
}
