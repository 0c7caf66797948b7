/*
 * Immutable holder of six tag strings. Only artist, album and year have getters, and empty()
 * returns one shared instance for every unreadable file.
 */
package com.ixvoro.arro04;

/** Tags read from an audio file. A missing tag is null. */
final class TrackMetadata {

    /**
     * Shared instance whose six tags are all empty strings, not null.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("", "", "", "", "", "");

    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String duration;
    private final String genre;

    /**
     * Values are stored as given, with no null or format checks.
     */
    TrackMetadata(String title, String artist, String album, String year, String duration, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.duration = duration;
        this.genre = genre;
    }

    /** The result for a file that could not be read: every tag empty. */
    static TrackMetadata empty() {
        return EMPTY;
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
}
