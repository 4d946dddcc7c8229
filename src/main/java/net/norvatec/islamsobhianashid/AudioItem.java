package net.norvatec.islamsobhianashid;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is an asset name, a file path, or an http URL (a remote file
 * or a live stream); the uri is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track entry, named by the words of R.array.*_track_types. */
    public enum Type {
        /** "audio": one audio file, an asset name or an http URL */
        AUDIO,
        /** "stream": a live stream (a radio station) */
        STREAM,
        /** "feed": a podcast feed, which expansion turns into its episodes */
        FEED;

        static Type of(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }

        /** A live stream cannot be cached, downloaded or set as a ringtone. */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String author = "";
    /** The raw date text, as DateParser reads it */
    public String date = "";
    /** Length in seconds; 0 when unknown */
    public int duration;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no real track: the "nothing playing" value. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track, also for a copy that came through a Parcel. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
            && type == other.type;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A remote file that can be downloaded, i.e. not a live stream. */
    public boolean isRemoteFile() {
        return isRemote() && !isLiveStream();
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** Bundled in the app's assets, opened as folder/uri. */
    public boolean isAsset() {
        return uri.length() > 0 && !isRemote() && !isLocal();
    }

    /** A file on the device, played from its path. */
    public boolean isLocal() {
        return uri.startsWith("/") || uri.startsWith("file:");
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
        out.writeString(artist);
        out.writeString(year);
        out.writeString(author);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
