/*
 * Keeps each tracked uri's download record in memory and moves it to and from the app's private
 * file. write serializes all items to one JSON object, and read rebuilds a map through track. The
 * setters create an item on first use, so getters on an untracked uri get CacheItem.empty without
 * adding anything. Only setState notifies statusListener, and merge folds another map into this
 * one while protecting pinned entries.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache of one cache file: a CacheItem for each uri, the downloaded files kept in one
 * directory under the names in localPath. The file in the app's files is one line of JSON,
 * {uri: {"state", "pinned", "localPath", "progress"}, ...}. The loader, saver and updater services
 * use the map on their own threads, hence the concurrent map.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onItemDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for no usable map; it is compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The directory of the downloaded files, set by AudioApplication.
     */
    static String directory;

    /**
     * Keyed by uri; the values are CacheItem objects that the setters change in place.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    DeleteListener deleteListener;

    AudioCacheObserver.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    String getDirectory()
    {
        return directory;
    }

    /**
     * The name of a uri's file: the hash of the uri keeps apart files of one name from different
     * places, the last path segment keeps the name readable.
     */
    String getCacheFileName(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + (name != null ? "-" + name : "");
    }

    /**
     * An untracked uri gets an empty item, which is not kept.
     */
    CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The path of a uri's file, or "" when it has none.
     */
    String getPath(String uri)
    {
        String name = getItem(uri).localPath;
        // An empty name means no file, so the bare directory path is never returned for it.
        return name.isEmpty() ? "" : new File(directory, name).getPath();
    }

    CacheItem.CacheState getState(String uri)
    {
        return getItem(uri).state;
    }

    boolean isCached(String uri)
    {
        // Cached here means pinned, which is separate from the state being DOWNLOADED.
        return getItem(uri).pinned;
    }

    boolean isTracked(String uri)
    {
        return items.containsKey(uri);
    }

    // A uri is tracked from its first change on.
    private CacheItem track(String uri)
    {
        // putIfAbsent followed by get keeps exactly one item per uri even when two threads track
        // the same uri at once; the item that loses is dropped.
        items.putIfAbsent(uri, new CacheItem());
        return items.get(uri);
    }

    void setCached(String uri, boolean cached)
    {
        track(uri).pinned = cached;
    }

    void setFileName(String uri, String name)
    {
        track(uri).localPath = name;
    }

    void setProgress(String uri, int progress)
    {
        track(uri).progress = progress;
    }

    /**
     * Only a change of state reaches the status listener.
     */
    void setState(String uri, CacheItem.CacheState state)
    {
        CacheItem item = track(uri);
        // Setting a state equal to the current one sends nothing.
        if(item.state != state)
        {
            item.state = state;

            if(statusListener != null)
            {
                // The listener is called on whichever thread set the state.
                statusListener.onStatusChanged(uri, state);
            }
        }
    }

    /**
     * Takes in the other map's items. An item here whose file is cached gives way only to another
     * cached one, so that no downloaded file is forgotten.
     */
    void merge(AudioCacheMap other)
    {
        for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            CacheItem mine = items.get(entry.getKey());
            // For example, if this map's item is pinned and the other's is not, this map's item
            // stays; if this map's item is unpinned or absent, or both are pinned, the other's
            // item replaces it. The other map's item object itself is put, so afterwards both maps
            // share it.
            if(mine == null || !mine.pinned || entry.getValue().pinned)
            {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void write(Context context, String fileName)
            throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        // Iteration over the concurrent map does not throw on concurrent change; an item changed
        // during the loop may be written with either its old or its new values.
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                                                     .put("pinned", item.pinned)
                                                     .put("localPath", item.localPath)
                                                     .put("progress", item.progress));
        }

        // MODE_PRIVATE replaces any existing file, so each write stores the whole map and never
        // appends.
        try(OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName)
            throws IOException, JSONException
    {
        AudioCacheMap map = new AudioCacheMap(null);

        try(BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8")))
        {
            // One readLine is enough because write produces compact JSON, in which line breaks
            // inside strings are escaped.
            JSONObject json = new JSONObject(in.readLine());
            for(Iterator<String> uris = json.keys(); uris.hasNext(); )
            {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = map.track(uri);
                // valueOf throws IllegalArgumentException for a name that is not a CacheState
                // constant, and a missing key makes the getters throw JSONException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.pinned = entry.getBoolean("pinned");
                item.localPath = entry.getString("localPath");
                item.progress = entry.getInt("progress");
            }
        }

        return map;
    }
}
