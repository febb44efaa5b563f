package com.mivorio.dev662530.app826005;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri names the file: an http(s) URL for PODCAST, REMOTE and STREAM
 * items, a path under the playlist's asset folder for ASSET items, and a local path for FILE
 * items. equals and hashCode, like isSameAs, look only at the uri: two items of the same file
 * are equal.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        /** An RSS feed, expanded into its episodes. */
        PODCAST,
        /** An http(s) file, streamed or played from the download cache. */
        REMOTE,
        /** A live stream. */
        STREAM,
        /** A file in assets/, under the playlist's folder. */
        ASSET,
        /** A local file. */
        FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String albumTrack;
        public String artist;
        public String date;
        public int duration;
        public Type type = Type.REMOTE;

        public Builder() {
        }

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String albumTrack;
    public final String artist;
    /** The date as the source gives it, for example an RSS pubDate; DateParser reads it. */
    public final String date;
    /** Seconds; 0 when unknown. */
    public final int duration;
    public final Type type;

    AudioItem(Builder builder) {
        uri = builder.uri != null ? builder.uri : "";
        title = builder.title;
        description = builder.description;
        album = builder.album;
        albumTrack = builder.albumTrack;
        artist = builder.artist;
        date = builder.date;
        duration = builder.duration;
        type = builder.type != null ? builder.type : Type.REMOTE;
    }

    /**
     * The item that stands for "no item": an empty uri, which no real item has.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe form of isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a == b) || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    /**
     * True for items fetched over the network: downloadable files and live streams.
     */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.FILE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioItem && isSameAs((AudioItem) o);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(albumTrack);
        out.writeString(artist);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.albumTrack = in.readString();
            builder.artist = in.readString();
            builder.date = in.readString();
            builder.duration = in.readInt();
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
