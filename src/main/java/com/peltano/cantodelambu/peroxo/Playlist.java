/*
 * A Playlist is made in one of two ways. PlaylistBuilder collects tracks from parallel string
 * arrays, fetching and expanding any remote .m3u entry, and build() copies them into a new
 * playlist. Storage.load reads one back from a JSON file that Storage.save wrote into the app's
 * private files. Both share Storage.State: start moves PENDING to RUNNING, the work ends in
 * FINISHED, FAILED or CANCELLED, and a cancel set from another thread is polled between tracks or
 * lines. Once made, the playlist keeps its items and an index cursor that advance and previous
 * move under the repeat mode.
 */
package com.peltano.cantodelambu.peroxo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, the repeat and shuffle modes and the playback state.
 * Shuffling reorders the items, so the cursor always moves through the list in its order.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadMode
    {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason
    {
        MANUAL,
        TRACK_ENDED
    }

    /** Shared by every shuffle; reset() gives it a new seed. */
    private static Random random = new Random();

    /**
     * Compared by sameAs; build falls back to the name when the builder has no id.
     */
    public String id;

    public String name;

    public String title;

    public String author;

    public String description;

    public String artwork;

    /** The assets folder of asset tracks, the same for every playlist. */
    public static final String folder = "audio";

    /**
     * build copies both modes from the builder. Changing shuffleMode later does not reorder
     * anything; only shuffle() does.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    /**
     * Starts Stopped; no method of this class changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The playlist's own list: build passes a copy of the builder's items and load passes a list
     * it just made, and shuffle reorders it in place.
     */
    private final List<AudioItem> items;

    /**
     * -1 when created empty, otherwise 0. setCurrentIndex accepts any number, and currentItem then
     * returns null for one out of range.
     */
    private int currentIndex;

    private Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Starts a new random sequence for the next shuffles.
     */
    public static void reset()
    {
        random = new Random();
    }

    /**
     * True when any track type of the arrays names a remote .m3u playlist to expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        String[] types = context.getResources().getStringArray(typesRes);
        for(String type : types)
        {
            // Compared to M3U exactly, so the case of the type matters: M3U in capitals does not
            // count.
            if(PlaylistBuilder.M3U.equals(type))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Two playlists are the same when they have the same id, whatever their items.
     */
    public boolean sameAs(Playlist other)
    {
        // A null id matches nothing, so sameAs(this) is false for a playlist without an id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very instance, whose cursor and state need no carrying over.
     */
    public boolean matches(Object other)
    {
        return this == other;
    }

    /**
     * True when both hold the same tracks in the same order.
     */
    public boolean equalsContent(Playlist other)
    {
        // Sizes are compared first, so the loop below may index both lists by the same i.
        if(other == null || other.size() != size())
        {
            return false;
        }
        for(int i = 0; i < size(); i++)
        {
            if(!AudioItem.areSameTrack(items.get(i), other.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Reorders the items at random; the current item stays current.
     */
    public void shuffle()
    {
        // The current item is taken before the reorder and looked up again after it, so the cursor
        // follows the track rather than keeping its number. With no current item the cursor keeps
        // its value, such as -1.
        AudioItem current = currentItem();
        Collections.shuffle(items, random);
        if(current != null)
        {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves the cursor to the next track. At a track's end ONE_TRACK repeats it; past the last
     * track ALL_TRACKS (and ONE_TRACK, when asked) wraps to the first, OFF stops.
     * @return whether there is a track to play
     */
    public boolean advance(AdvanceReason reason)
    {
        if(items.isEmpty())
        {
            return false;
        }
        // Checked before the end test, so at its end ONE_TRACK keeps the cursor on the last track
        // instead of wrapping.
        if(reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
        {
            return true;
        }
        // Example with 3 items: from 1 the cursor moves to 2, and from 2 it falls through to the
        // wrap below. A cursor of -1 on a non-empty list moves to 0 here.
        if(currentIndex + 1 < items.size())
        {
            currentIndex++;
            return true;
        }
        // From the last of 3 items, OFF returns false with the cursor left on 2, while ALL_TRACKS,
        // or ONE_TRACK on a MANUAL advance, sets it to 0.
        if(repeatMode == RepeatMode.OFF)
        {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /**
     * Moves the cursor to the previous track; before the first one it wraps to the last unless
     * repeat is off.
     * @return whether the cursor moved
     */
    public boolean previous()
    {
        // With the cursor at 0 or -1, OFF returns false and leaves it; ONE_TRACK wraps to the last
        // item just like ALL_TRACKS.
        if(currentIndex > 0)
        {
            currentIndex--;
            return true;
        }
        if(items.isEmpty() || repeatMode == RepeatMode.OFF)
        {
            return false;
        }
        currentIndex = items.size() - 1;
        return true;
    }

    public int size()
    {
        return items.size();
    }

    public int currentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index)
    {
        return index == currentIndex;
    }

    /**
     * The item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem currentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Unlike getItem, there is no index check: an invalid index throws IndexOutOfBoundsException.
     */
    public String uriAt(int index)
    {
        return items.get(index).uri;
    }

    /**
     * The index of the first item that is the same track, or -1.
     */
    public int indexOf(AudioItem item)
    {
        // Matches through AudioItem.areSameTrack, so the first of several same tracks wins;
        // indexOfUri below compares uris only.
        for(int i = 0; i < items.size(); i++)
        {
            if(AudioItem.areSameTrack(items.get(i), item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for(int i = 0; i < items.size(); i++)
        {
            // Exact, case-sensitive equality of uri strings.
            if(items.get(i).uri.equals(uri))
            {
                return i;
            }
        }
        return -1;
    }

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////// Storage

    /**
     * Saves a playlist as JSON in the app's files, with its save time, and loads it back.
     */
    public static class Storage
    {
        /**
         * Shared with PlaylistBuilder; a Storage reaches CANCELLED only by another thread setting
         * state.
         */
        public enum State
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile State state = State.PENDING;

        /** The save time of the loaded file, in ms. */
        public long timestamp;

        /**
         * Given by the constructor for save, or set by a load that finished; createPlaylist
         * returns this same instance.
         */
        private Playlist playlist;

        public Storage()
        {
        }

        public Storage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean hasFailed()
        {
            return state == State.FAILED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, an unreadable one
         * IOException. A cancelled load leaves no playlist.
         */
        public void load(Context context, String name)
                throws IOException
        {
            // Nothing resets a used Storage. After FINISHED, start does nothing and finish still
            // succeeds. After FAILED or CANCELLED, every later load ends without a playlist.
            start();
            try
            {
                // The whole file is read into memory, and readAll closes it; UTF-8 matches what
                // save writes.
                JSONObject json = new JSONObject(new String(readAll(context.openFileInput(name)), "UTF-8"));
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                // A cancel is checked before each track, so a cancelled load stops reading early;
                // the rest of the method still runs, but finish then refuses the result.
                for(int i = 0; i < tracks.length() && state != State.CANCELLED; i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and source are required, and an unknown source name throws
                    // IllegalArgumentException, caught below as unreadable. A missing title or
                    // description reads as an empty string.
                    items.add(new AudioItem(track.getString("uri"),
                                            track.optString("title"),
                                            track.optString("description"),
                                            AudioItem.Source.valueOf(track.getString("source"))));
                }
                // Set before finish checks for a cancel, so even a cancelled load updates
                // timestamp; a file without a timestamp is unreadable.
                timestamp = json.getLong("timestamp");
                // save leaves out keys whose value is null, and optString with a null default
                // turns them back into null here.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.title = json.optString("title", null);
                loaded.author = json.optString("author", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                if(finish())
                {
                    playlist = loaded;
                }
            }
            catch(JSONException | IllegalArgumentException e)
            {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + name, e);
            }
            catch(IOException e)
            {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist createPlaylist(Context context)
        {
            return playlist;
        }

        public void save(Context context, String name)
                throws IOException
        {
            start();
            try
            {
                JSONArray tracks = new JSONArray();
                for(AudioItem item : playlist.items)
                {
                    // JSONObject.put with a null value removes the key, so a null title or
                    // description is left out, and load reads it back as an empty string.
                    tracks.put(new JSONObject().put("uri", item.uri)
                                               .put("title", item.title)
                                               .put("description", item.description)
                                               .put("source", item.source.name()));
                }
                // The timestamp is the time of this save in ms and becomes Storage.timestamp on
                // load.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                                                  .put("id", playlist.id)
                                                  .put("name", playlist.name)
                                                  .put("title", playlist.title)
                                                  .put("author", playlist.author)
                                                  .put("description", playlist.description)
                                                  .put("artwork", playlist.artwork)
                                                  .put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                // A cancel is never checked while saving, so the file is written even then; finish
                // just leaves the state CANCELLED.
                finish();
            }
            catch(JSONException e)
            {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + name, e);
            }
            catch(IOException e)
            {
                state = State.FAILED;
                throw e;
            }
        }

        private void start()
        {
            // Only PENDING moves on, so a Storage cancelled before its work keeps CANCELLED
            // throughout.
            if(state == State.PENDING)
            {
                state = State.RUNNING;
            }
        }

        /** Marks the work done unless it was cancelled meanwhile. */
        private boolean finish()
        {
            // Example: RUNNING becomes FINISHED and returns true; CANCELLED or FAILED stay as they
            // are and return false; FINISHED from an earlier run returns true.
            if(state == State.RUNNING)
            {
                state = State.FINISHED;
            }
            return state == State.FINISHED;
        }
    }

    private static byte[] readAll(InputStream in)
            throws IOException
    {
        // Closes the stream in every case, also when a read throws.
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for(int n; (n = in.read(buffer)) != -1; )
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }

    ////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////// PlaylistBuilder

    /**
     * Builds a playlist from the track arrays. A track of type "m3u" is a remote .m3u playlist,
     * fetched and expanded into its entries; a bad or unreachable one makes build() return null,
     * and so does cancel() from another thread.
     */
    public static class PlaylistBuilder
    {
        static final String M3U = "m3u";

        public String name;

        public String title;

        public String author;

        public String description;

        public String artwork;

        public LoadMode loadMode;

        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        public RepeatMode repeatMode = RepeatMode.OFF;

        public String className;

        private final String id;

        /**
         * Grows with every addTracks call; build copies it, so later calls leave a built playlist
         * unchanged.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * Follows Storage.State: addTracks moves PENDING to RUNNING, a failed expansion moves it
         * to FAILED, and cancel moves it to CANCELLED. Tracks are added only while RUNNING, and
         * FINISHED is never used.
         */
        private volatile Storage.State state = Storage.State.PENDING;

        /**
         * The id is the name the caller sets.
         */
        public PlaylistBuilder(Context context)
        {
            this(null, null);
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            // Reads four parallel arrays by the same index, so titles, descriptions and types must
            // be at least as long as files.
            return addTracks(context.getResources().getStringArray(filesRes),
                             context.getResources().getStringArray(titlesRes),
                             context.getResources().getStringArray(descriptionsRes),
                             context.getResources().getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // A later call goes on adding to the same list; after FAILED or CANCELLED its loop
            // does not run at all.
            if(state == Storage.State.PENDING)
            {
                state = Storage.State.RUNNING;
            }
            try
            {
                for(int i = 0; i < files.length && state == Storage.State.RUNNING; i++)
                {
                    // Every other type name goes to AudioItem.Source.fromType.
                    if(M3U.equals(types[i]))
                    {
                        expand(files[i], titles[i], descriptions[i]);
                    }
                    else
                    {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
                    }
                }
            }
            catch(IOException e)
            {
                // A cancel during the failing read keeps CANCELLED. Tracks added before the
                // failure stay in items, but build returns null either way.
                if(state == Storage.State.RUNNING)
                {
                    state = Storage.State.FAILED;
                }
            }
            return this;
        }

        /**
         * Adds the entries of the .m3u at url as streams; an #EXTINF line titles the next entry.
         */
        private void expand(String url, String m3uTitle, String m3uDescription)
                throws IOException
        {
            // A malformed url throws MalformedURLException, an IOException, so it fails the build
            // like an unreachable server.
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection)base.openConnection();
            try
            {
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // The body is read as UTF-8 whatever charset the server names.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                int added = 0;
                String entryTitle = m3uTitle;
                // A cancel stops the reading at the next line.
                for(String line; state == Storage.State.RUNNING && (line = reader.readLine()) != null; )
                {
                    line = line.trim();
                    // Other lines starting with #, such as #EXTM3U, are skipped, and so are blank
                    // ones.
                    if(line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // Example: #EXTINF:215,Band - Song titles the next entry Band - Song; an
                        // #EXTINF without a comma gives it the m3u's own title.
                        entryTitle = (comma != -1) ? line.substring(comma + 1).trim() : m3uTitle;
                    }
                    else if(line.length() > 0 && !line.startsWith("#"))
                    {
                        // Entries are resolved against the m3u's url, so a line b.mp3 in
                        // lists/a.m3u on a host becomes lists/b.mp3 on that host, and an absolute
                        // url stays as it is. Every entry gets the m3u's description.
                        items.add(new AudioItem(new URL(base, line).toString(), entryTitle, m3uDescription, AudioItem.Source.STREAM));
                        // An #EXTINF title applies to the next entry only.
                        entryTitle = m3uTitle;
                        added++;
                    }
                }
                // An empty m3u, or one of comments only, fails the build. So does a cancel before
                // the first entry, though addTracks then keeps CANCELLED.
                if(added == 0)
                {
                    throw new IOException("No entries in " + url);
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        /**
         * Stops the expansion from another thread; a read under way ends first.
         */
        public void cancel()
        {
            state = Storage.State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == Storage.State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == Storage.State.PENDING;
        }

        public boolean isRunning()
        {
            return state == Storage.State.RUNNING;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled. A SHUFFLE mode
         * shuffles it.
         */
        public Playlist build()
        {
            // PENDING and RUNNING both build, so a builder given no tracks yields an empty
            // playlist whose cursor is -1.
            if(state == Storage.State.FAILED || state == Storage.State.CANCELLED)
            {
                return null;
            }
            // The id falls back to the name, and items are copied so that later addTracks calls
            // leave this playlist alone.
            Playlist playlist = new Playlist((id != null) ? id : name, name, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The cursor is 0 before shuffling, so the first track stays current at its new
                // place.
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
