/*
 * A queued download service in two threads. onStartCommand runs on the main thread and records
 * each cancel in cancelTimes at once. onHandleIntent takes the queued requests one at a time on
 * the worker thread, checks them against cancelTimes and turns fetch's outcome or exception into
 * one final broadcast. fetch writes into a .part file beside TO_PATH, checks for a cancel before
 * writing each chunk, and renames the file over the target once the body is complete. A request is
 * cancelled by any cancel of the same FROM_URI whose TIMESTAMP is equal or later.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH for AudioCacheService, one request after the other. It
 * broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or
 * ERROR (ERROR_MESSAGE), each with the request's extras. A CANCEL stops the downloads of its
 * FROM_URI that were requested before it.
 */
public class FileDownloader
        extends IntentService
{
    private static final String ACTION_CANCEL = "com.peltano.cantodelambu.peroxo.FileDownloader.action.CANCEL";

    /**
     * Prefix of every broadcast action; the outcome name, such as DOWNLOADED, is appended to it.
     */
    private static final String BROADCAST = "com.peltano.cantodelambu.peroxo.FileDownloader.broadcast.";

    /**
     * Prefix of every extra key, read and written as EXTRA plus a name such as FROM_URI.
     */
    private static final String EXTRA = "com.peltano.cantodelambu.peroxo.extra.";

    // The TIMESTAMP of the last cancel of each uri.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted on arrival, not behind the download it stops. It is queued all the
        // same, so that the service stops when its queue is done.
        if(ACTION_CANCEL.equals(intent.getAction()))
        {
            // A concurrent map, since this put runs on the main thread while isCancelled reads it
            // on the worker. A second cancel of the same uri replaces the earlier time, and a
            // missing TIMESTAMP is stored as 0.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The cancel was recorded in onStartCommand, so its queued copy has nothing left to do.
        if(ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        // The outcome broadcast carries all the request's extras, so a receiver can tell which
        // download it concerns.
        Intent status = new Intent().putExtras(intent);
        String result;
        try
        {
            // A request cancelled while it waited in the queue is reported CANCELLED without any
            // connection or DOWNLOADING broadcast.
            result = isCancelled(intent) ? "CANCELLED" : fetch(intent, new File(intent.getStringExtra(EXTRA + "TO_PATH")));
        }
        catch(IOException e)
        {
            result = "ERROR";
            // String.valueOf turns a missing message into the text null, so ERROR_MESSAGE is
            // always present.
            status.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }

        send(status.setAction(BROADCAST + result));
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a request stamped 100 is cancelled by a cancel stamped 150 or 100, but not by
        // one stamped 90, which came from an earlier request. With no cancel for the uri the map
        // gives null and the request goes on.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void send(Intent broadcast)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Fetches the request's uri into to. Returns DOWNLOADED, or CANCELLED when a cancel came
     * first.
     */
    private String fetch(Intent request, File to)
            throws IOException
    {
        // Without OVERWRITE, a file already there is the download.
        if(to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            // No DOWNLOADING or PROGRESS broadcast is sent in this case.
            return "DOWNLOADED";
        }

        send(new Intent(BROADCAST + "DOWNLOADING").putExtras(request));

        HttpURLConnection connection =
                (HttpURLConnection)new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        // The file takes its place only when it is whole, so a broken download leaves nothing.
        File part = new File(to.getPath() + ".part");
        try
        {
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                // Any answer but 200 becomes an ERROR whose message is the code and reason, as in
                // 404 Not Found.
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            // The type is compared without its parameters, as in "text/html; charset=utf-8".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // A missing list accepts every type.
            if(unacceptable != null && unacceptable.contains(type))
            {
                throw new IOException("Unacceptable MIME type " + type);
            }

            // TOTAL_BYTES is -1 when the server sends no length. This intent is built once and
            // copied for each PROGRESS broadcast.
            Intent progress = new Intent(BROADCAST + "PROGRESS").putExtras(request)
                    .putExtra(EXTRA + "TOTAL_BYTES", (long)connection.getContentLength());
            long bytes = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long shown = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                for(int count; (count = in.read(buffer)) != -1; )
                {
                    // Checked before each write of up to 8192 bytes, so a cancel stops the
                    // download at the next chunk. Returning here closes both streams, and the
                    // finally deletes the .part file.
                    if(isCancelled(request))
                    {
                        return "CANCELLED";
                    }

                    out.write(buffer, 0, count);
                    bytes += count;

                    // The notification shows the progress at most twice a second.
                    if(System.currentTimeMillis() - shown >= 500)
                    {
                        shown = System.currentTimeMillis();
                        send(new Intent(progress).putExtra(EXTRA + "PROGRESS_BYTES", bytes));
                    }
                }
            }

            // A failed rename is an ERROR, and the finally still deletes the .part file.
            if(!part.renameTo(to))
            {
                throw new IOException("Unable to write " + to);
            }

            return "DOWNLOADED";
        }
        finally
        {
            // After a successful rename the .part file no longer exists, so this delete only
            // matters when the download stopped early.
            part.delete();
            connection.disconnect();
        }
    }
}
