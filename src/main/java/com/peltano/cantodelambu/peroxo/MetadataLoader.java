/*
 * doInBackground turns a stream url into its server's /7.html url, fetches at most the first 4096
 * bytes and parses them. On success the StreamMetadata reaches the listener through onPostExecute.
 * On any failure a Listener first hears the code through onResult on the background thread, and
 * then gets StreamMetadata.empty(). A plain OnMetadataLoadedListener gets only the metadata, with
 * the loader as its source.
 */
package com.peltano.cantodelambu.peroxo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from its SHOUTcast server: online state, listeners, bitrate and
 * the title now playing.
 */
final class MetadataLoader
        extends MetadataFetchTask<String, StreamMetadata>
{
    // The failure codes a Listener hears. A page that is no status line and an error answer
    // last; an unreachable server may answer later.
    static final int NOT_A_STATUS_PAGE = -1;
    static final int UNREACHABLE = -2;
    static final int ERROR_ANSWER = -3;

    interface OnMetadataLoadedListener
    {
        void metadataLoaded(Object source, Object metadata);
    }

    /**
     * Takes the metadata as a StreamMetadata, and hears of a status page that failed with the
     * stream's url and a negative code.
     */
    interface Listener
            extends OnMetadataLoadedListener
    {
        void onMetadataLoaded(StreamMetadata metadata);

        /**
         * Called on the loader's background thread, not on the main thread.
         */
        void onResult(String url, int code);

        @Override
        default void metadataLoaded(Object source, Object metadata)
        {
            // The cast holds because onPostExecute only passes what doInBackground returned, a
            // StreamMetadata.
            onMetadataLoaded((StreamMetadata)metadata);
        }
    }

    final OnMetadataLoadedListener listener;

    MetadataLoader(OnMetadataLoadedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        listener.metadataLoaded(this, metadata);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        int code;
        // The absolute path replaces the stream's own path but keeps scheme, host and port, so a
        // stream at host:8000/stream gives host:8000/7.html. A malformed url throws
        // MalformedURLException, an IOException, and so reports UNREACHABLE.
        try
        {
            // The server tells its status on /7.html of the stream's host. It sends the stream
            // instead to a client that does not look like a browser.
            HttpURLConnection connection =
                    (HttpURLConnection)new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    // Any answer but 200 counts here, whatever its body holds.
                    code = ERROR_ANSWER;
                }
                else
                {
                    StreamMetadata metadata = parse(readPage(connection.getInputStream()));
                    if(metadata != null)
                    {
                        return metadata;
                    }
                    // A 200 page that parse rejects, such as a stream's first bytes, gives this
                    // code.
                    code = NOT_A_STATUS_PAGE;
                }
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch(IOException e)
        {
            code = UNREACHABLE;
        }

        // The failure is heard here, before the empty metadata reaches the main thread.
        if(listener instanceof Listener)
        {
            ((Listener)listener).onResult(urls[0], code);
        }
        // Every failure returns this rather than null, so the listener never receives null.
        return StreamMetadata.empty();
    }

    /**
     * Reads the start of a page only: a status page is one short line, and a server that answers
     * with a stream never ends.
     */
    private static String readPage(InputStream in)
            throws IOException
    {
        byte[] page = new byte[4096];
        int length = 0;
        int count;
        // Stops when the buffer is full or the stream ends, so a longer page is cut at 4096 bytes.
        while(length < page.length && (count = in.read(page, length, page.length - length)) != -1)
        {
            length += count;
        }
        return new String(page, 0, length, "UTF-8");
    }

    /**
     * Parses a status page: HTML around one line "current,status,peak,max,unique,bitrate,title",
     * where status 1 is online and the title may hold commas. Returns null for any other page.
     */
    private static StreamMetadata parse(String page)
    {
        // Tags are stripped, and the limit of 7 keeps the title's commas. For example
        // <body>5,1,20,100,12,128,Band, Song</body> splits into 5, 1, 20, 100, 12, 128 and Band,
        // Song. Fewer than seven fields gives null.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if(fields.length == 7)
        {
            // The arguments take fields 1, 0, 4, 2, 3 and 5 in that order, then the title. Fields
            // are not trimmed, so a number with spaces around it fails to parse and the page
            // counts as no status page.
            try
            {
                // The fifth number, the unique listeners, stands as the total.
                return new StreamMetadata(Integer.parseInt(fields[1]),
                                          Integer.parseInt(fields[0]),
                                          Integer.parseInt(fields[4]),
                                          Integer.parseInt(fields[2]),
                                          Integer.parseInt(fields[3]),
                                          Integer.parseInt(fields[5]),
                                          fields[6]);
            }
            catch(NumberFormatException e)
            {
                // Not a status line.
            }
        }
        return null;
    }
}
