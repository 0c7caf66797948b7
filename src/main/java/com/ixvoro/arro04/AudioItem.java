/*
 * Immutable track record with a parcel form, so it can be handed between screens and services. Two
 * items count as the same track when their URIs are equal, except that the shared empty item
 * matches nothing. Its TrackType alone decides how it is opened (asset or URI), whether it may be
 * cached, and whether its uri is shared.
 */
package com.ixvoro.arro04;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in Bundles and in the SetRingtoneService intent, so it is
 * Parcelable. The uri of an asset is relative to the playlist's folder.
 */
public final class AudioItem implements Parcelable {

    // PLAYLIST: the empty item is neither local, nor live, nor cacheable.
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.PLAYLIST);

    private final String uri;
    private final String title;
    private final String description;
    private final String artist;
    private final String album;
    private final String year;
    private final TrackType trackType;

    /**
     * No argument is checked, but trackType must not be null: writeToParcel calls name() on it.
     */
    AudioItem(String uri, String title, String description, String artist, String album, String year,
            TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.trackType = trackType;
    }

    /** The shared "no item" instance: no track is the same track as it. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: false when either item is null. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    /** The same track, even as another object: the URIs are equal. The empty item matches none. */
    boolean isSameTrack(AudioItem other) {
        // EMPTY is recognised by reference, so only the shared instance is excluded; two null URIs
        // count as equal.
        return other != null && this != EMPTY && other != EMPTY
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /** Never null. */
    TrackType getTrackType() {
        return trackType;
    }

    /** A file bundled in the assets, opened as folder + "/" + uri. */
    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file that may be downloaded into the cache. */
    boolean isCacheable() {
        return trackType == TrackType.FILE;
    }

    /** A remote track, whose uri is worth adding to the share text. */
    boolean shouldShareUri() {
        return trackType == TrackType.FILE || trackType == TrackType.STREAM;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel field for field, or the
        // values land in the wrong fields.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The enum travels by name; valueOf on reading throws IllegalArgumentException for an
        // unknown name, so renaming a TrackType constant makes older parcels unreadable.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the seven reads happen in the order
            // the fields were written.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
