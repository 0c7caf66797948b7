/*
 * Holds one playlist's title, artist, album, genre and tracks for a PlaylistReader. The fields
 * start as empty strings and an empty list, not null.
 */
package com.ixvoro.arro04;

import java.util.ArrayList;
import java.util.List;

final class PlaylistInfo {

    //  Fields
    final PlaylistReader owner;
    String title;
    String artist;
    String album;
    String genre;
    List<AudioItem> tracks;


    //  Constructor
    private PlaylistInfo(PlaylistReader owner) {
        this.owner = owner;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.tracks = new ArrayList<>();
    }


    /**
     * The byte argument is ignored.
     */
    PlaylistInfo(PlaylistReader owner, byte unused) {
        this(owner);
    }
}
