/*
 * Holds one track's display text, location and type, with tag fields (album, artist, year) that
 * stay null until they are filled. Items are compared with isSameAs. They are converted to JSON by
 * toJson and fromJson using the type's code, and written to a Parcel using the type's enum name.
 * The two forms are independent: renaming a constant affects only parcels, and changing a code
 * affects only JSON.
 */
package com.selvario.kou.dunia_batma;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. It travels in intents and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the Audio6106xx_track_types arrays, each under its code.
     */
    public enum StreamType {
        /** A file relative to the playlist folder under assets/. */
        ASSET("asset"),
        /** The URL of a file. */
        REMOTE("remote"),
        /** The URL of a SHOUTCAST-style server; its status page is /7.html. */
        LIVE("live"),
        /** An M3U list, an asset path or a URL, that expansion replaces with its tracks. */
        PLAYLIST("playlist");

        /**
         * Lowercase, because fromCode lowercases its input before comparing.
         */
        public final String code;

        StreamType(String code) {
            this.code = code;
        }

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * @throws IllegalArgumentException for a code that names no type.
         */
        public static StreamType fromCode(String code) {
            // Locale.US keeps the lowercasing independent of the device language. For example, "
            // Live " becomes "live" and gives LIVE, while null becomes "" and throws.
            String wanted = code == null ? "" : code.trim().toLowerCase(Locale.US);
            for (StreamType type : values()) {
                if (type.code.equals(wanted)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + code);
        }
    }

    public String title;
    public String description;
    /** An asset name relative to the playlist folder, or a URL. */
    public String uri;
    public String album;
    public String artist;
    public String year;
    public StreamType streamType;

    public AudioItem(String title, String description, String uri, StreamType streamType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.streamType = streamType;
    }

    /**
     * An item that matches no row of any playlist.
     */
    public static AudioItem empty() {
        // Every string is empty rather than null and the type is ASSET, so callers can read the
        // fields without null checks.
        return new AudioItem("", "", "", StreamType.ASSET);
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /**
     * A remote file, not a live stream.
     */
    public boolean isRemote() {
        return streamType == StreamType.REMOTE;
    }

    /**
     * The same track: same type, location and title. Tags read later do not count.
     */
    public boolean isSameAs(AudioItem other) {
        // Description and the tag fields are ignored. Two rows with the same type, uri and title
        // count as the same track.
        return other != null && streamType == other.streamType
                && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Either may be null; two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * Null-safe equality; two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * streamType must be non-null here. A null string field makes org.json drop its key, and
     * fromJson then reads it back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("description", description);
        json.put("uri", uri);
        json.put("album", album);
        json.put("artist", artist);
        json.put("year", year);
        json.put("type", streamType.code);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        StreamType type;
        try {
            // Converted so that callers of fromJson handle only JSONException.
            type = StreamType.fromCode(json.getString("type"));
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        // "uri" is required. Title and description default to null when absent.
        AudioItem item = new AudioItem(json.optString("title", null), json.optString("description", null),
                json.getString("uri"), type);
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel exactly, field for field.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Written by enum name, not code, and read back with valueOf.
        out.writeString(streamType == null ? null : streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Constructor arguments are evaluated left to right, so the first three reads give
            // title, description and uri in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that no constant has.
            item.streamType = type == null ? null : StreamType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
