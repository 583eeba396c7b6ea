/*
 * Describes one playlist track by its uri, display tags, duration in seconds and Type, and
 * classifies the uri by its prefix. An http or https uri is remote, and one starting with / or
 * file: is a local file. Anything else counts as an asset name, while a null uri is none of these.
 * Two items are the same track when their uris are equal. The Parcelable code writes the fields in
 * one fixed order that the Parcel constructor reads back, with the type sent by name.
 */
package net.pririvio.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a remote file (a podcast episode), a live stream, an asset in the
 * playlist's folder, or a file on the device.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as named in the track types arrays and in the saved playlist. */
    public enum Type {
        /** An audio file. */
        AUDIO,
        /** A live stream: played as it comes, never downloaded. */
        STREAM,
        /** A podcast feed (RSS): the playlist builder turns it into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String publishDate;
    public int durationSeconds;
    /**
     * Defaults to AUDIO, so an item built without a type is downloadable whenever its uri is
     * remote.
     */
    public Type type = Type.AUDIO;

    /**
     * One shared instance with a null uri, so isSameAs with it is false even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public AudioItem() {
    }

    /** A placeholder for "no item": not null, and never the same as any item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are items and the same track; false when either is null. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Items with a null uri never match, not even each other; titles and other tags are not
        // compared.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** An http(s) address. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file on the device, as a path or a file: uri. */
    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A file name in the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        // Asset is the fallback: a plain name such as "sura1.mp3" is neither remote nor local, so
        // it is opened from the playlist's folder in the assets.
        return uri != null && !isRemote() && !isLocalFile();
    }

    /** Plays from the device: an asset or a local file. */
    public boolean isLocal() {
        return isAsset() || isLocalFile();
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isDownloadable() {
        // A remote PODCAST item counts as downloadable too; only STREAM is left out.
        return isRemote() && !type.isLiveStream();
    }

    /** A live stream, which is only ever streamed. */
    public boolean isStreamOnly() {
        return type.isLiveStream();
    }

    // PARCELABLE
    // -------------------------------------------------------------------------

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        publishDate = in.readString();
        durationSeconds = in.readInt();
        // Fields are read in exactly the order writeToParcel writes them, and valueOf needs the
        // exact constant name.
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(publishDate);
        dest.writeInt(durationSeconds);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
