/*
 * Fluent collector of six tag strings; each setter stores its value and returns the same builder
 * for chaining.
 */
package com.ixvoro.arro04;

/** Collects the tags MetadataLoader reads, then makes a TrackMetadata of them. */
final class MetadataBuilder {

    /**
     * Unset fields stay null, and a later call to a setter overwrites the earlier value.
     */
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    MetadataBuilder() {
    }

    MetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    MetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    MetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    MetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    MetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    MetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    TrackMetadata build() {
        // The argument order matters: title, artist, album, year, duration, genre.
        return new TrackMetadata(title, artist, album, year, duration, genre);
    }
}
