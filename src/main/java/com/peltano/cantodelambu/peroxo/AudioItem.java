/*
 * Describes one playable track: a fixed uri, title, description and source, plus artist, album and
 * year that can be set after construction. Tracks are compared by source and uri through
 * isSameTrack, never by title, and the shared EMPTY item matches nothing, not even itself.
 * Parcelable support carries all seven fields through intents and across processes.
 */
package com.peltano.cantodelambu.peroxo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name inside the playlist's folder, or the URL of a
 * stream or a live stream.
 */
public class AudioItem
        implements Parcelable
{
    /**
     * Where a track's sound comes from. The playlist arrays name it as "asset", "stream" or
     * "live".
     */
    public enum Source
    {
        ASSET,
        STREAM,
        LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        /**
         * Returns the source a track type names, or null when the type names none.
         */
        public static Source fromType(String type)
        {
            // Matching is case-sensitive, so "Asset" or null gives null.
            if("asset".equals(type))
            {
                return ASSET;
            }
            else if("stream".equals(type))
            {
                return STREAM;
            }
            else if("live".equals(type))
            {
                return LIVE;
            }

            return null;
        }
    }

    /**
     * There is a single instance so that isSameTrack can recognise it by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public final String uri;

    public final String title;

    public final String description;

    public final Source source;

    public String artist;

    public String album;

    public String year;

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The shared item that stands for no track. It is the same track as no other item.
     */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /**
     * Streams and live streams are played from the network.
     */
    public boolean isStreamed()
    {
        // Defined as anything but ASSET, so both STREAM and LIVE count.
        return source != Source.ASSET;
    }

    /**
     * A track played from the network shows its URL when it is shared.
     */
    public boolean showsUri()
    {
        return isStreamed();
    }

    /**
     * Two items are the same track when they play the same sound from the same source.
     */
    public boolean isSameTrack(AudioItem other)
    {
        // For example, two ASSET items with uri a.mp3 match even with different titles, an ASSET
        // item and a STREAM item with the same uri do not, and EMPTY.isSameTrack(EMPTY) is false.
        return other != null && this != EMPTY && other != EMPTY &&
                source == other.source && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b)
    {
        // A null a gives false without a call, and isSameTrack handles a null b.
        return a != null && a.isSameTrack(b);
    }

    ////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////// Parcelable

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The write order must match the read order in CREATOR, so a new field has to go in the
        // same place in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum travels as its name and CREATOR restores it with Source.valueOf, so source must
        // be non-null when written.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(),
                                           in.readString(),
                                           in.readString(),
                                           Source.valueOf(in.readString()));
            // The optional fields are set after construction, since the constructor takes only the
            // fixed four; a field written as null reads back as null.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
