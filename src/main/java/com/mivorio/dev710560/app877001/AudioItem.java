package com.mivorio.dev710560.app877001;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist, from one entry of a screen's four track arrays: its file or URL,
 * title, description and track type.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem(null, null, null, "remote");

    /**
     * What a track's file or URL is, as the track-type array names it: an asset file of the app,
     * a remote file or a live stream. A remote playlist (m3u or pls) expands into streams.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = TrackType.valueOf(type.toUpperCase(Locale.US));
    }

    /** The item that stands for none; it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both are the same track: the same file or URL. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Whether the track is a remote file that the offline cache can keep. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Whether the track's URL means something outside the app, so that sharing includes it. */
    public boolean isShareable() {
        return type != TrackType.ASSET;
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), "remote");
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
