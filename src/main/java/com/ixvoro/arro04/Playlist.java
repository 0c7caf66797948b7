/*
 * Keeps one screen's tracks, cursor and modes, and maps play positions to item indices. next and
 * previous turn the current index into a position with positionOf, step, wrap according to
 * repeatMode and map back with indexAt. In SHUFFLE both go through the order array, which
 * usesOrder builds when it is missing or its length no longer matches. matches compares ids,
 * hasSameOrder compares play order and isSameAs compares identity; no method is synchronized.
 */
package com.ixvoro.arro04;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with a cursor (the current index, -1 for none), the play and repeat
 * modes and a snapshot of the player's state. Items keep their indices: a list row is a playlist
 * index. In SHUFFLE mode next/previous step through a random play order of the indices.
 */
final class Playlist {

    /**
     * One generator shared by all playlists, so successive shuffles differ without reseeding.
     */
    private static final Random RANDOM = new Random();

    private final String id;
    private final String name;
    private final String folder;
    /**
     * The list passed in is kept, not copied. Rows and the cursor address it by index, so its
     * order must stay fixed.
     */
    private final List<AudioItem> tracks;
    private final ExpandMode expandMode;
    private final String ownerClassName;
    private PlaylistMode playlistMode;
    private RepeatMode repeatMode;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * Starts at -1, so the first next() lands on play position 0 and the first previous() on the
     * last.
     */
    private int currentIndex = -1;
    // The play order of SHUFFLE mode; made by shuffle().
    private int[] order;

    Playlist(String id, String name, List<AudioItem> tracks, ExpandMode expandMode,
            PlaylistMode playlistMode, RepeatMode repeatMode, String ownerClassName) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.expandMode = expandMode;
        this.playlistMode = playlistMode;
        this.repeatMode = repeatMode;
        this.ownerClassName = ownerClassName;
        // The folder is the part of the name before its last '/': "Audio74341/playlist_..." has
        // its assets under assets/Audio74341/.
        int slash = name != null ? name.lastIndexOf('/') : -1;
        // A null name or one without '/' gives ""; "a/b/c" gives "a/b".
        this.folder = slash != -1 ? name.substring(0, slash) : "";
    }

    /**
     * True when the track resources describe a playlist that must be loaded or expanded by the
     * PlaylistManager: at least one entry is a remote playlist.
     */
    static boolean isExpandable(Context context, int trackTypesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesId);
        String[] files = resources.getStringArray(filesId);
        // The loop stops at the shorter array. TrackType.valueOf throws IllegalArgumentException
        // for a string that is not a constant name.
        for(int i = 0; i < types.length && i < files.length; i++) {
            if(TrackType.valueOf(types[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before the playlist comparisons; there is no shared state to check. */
    static void checkState() {
    }

    String getId() {
        return id;
    }

    String getName() {
        return name;
    }

    /** The directory asset URIs are relative to; "" when the name has none. */
    String getFolder() {
        return folder;
    }

    List<AudioItem> getTracks() {
        return tracks;
    }

    ExpandMode getExpandMode() {
        return expandMode;
    }

    int size() {
        return tracks.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The item at index, or null for an invalid index. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /** The uri of the item at index (its cache key), or null for an invalid index. */
    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /** The first index holding item (the same object or an equal one), or -1. */
    int indexOf(AudioItem item) {
        return tracks.indexOf(item);
    }

    /** The first index whose item has this uri, or -1. */
    int indexOfUri(String uri) {
        for(int i = 0; i < tracks.size(); i++) {
            String itemUri = tracks.get(i).getUri();
            // Null-safe: a null uri finds the first item whose uri is null.
            if(itemUri == null ? uri == null : itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check; getCurrentItem, next and previous treat an out-of-range value as no current
     * track.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The current item, or null when there is none. */
    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /** Stores the mode only; callers shuffle explicitly after choosing SHUFFLE. */
    void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    PlayerState getPlayerState() {
        return playerState;
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
    }

    /**
     * Moves the cursor to the next track in play order; from no current track to the first one.
     * At the end it wraps to the first track only with ALL_TRACKS, otherwise it stays. ONE_TRACK
     * does not hold back a MANUAL advance: the user asked for another track.
     */
    void next(AdvanceReason reason) {
        int count = tracks.size();
        if(count == 0) {
            return;
        }
        // In SHUFFLE the step follows the play order: with order {2, 0, 1} and current index 0,
        // position 1 becomes 2, and the cursor moves to index 1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        // Example, SEQUENTIAL with 3 tracks and current index 2: position 3 equals count, so
        // ALL_TRACKS wraps to index 0, while OFF keeps the cursor at 2.
        if(position >= count) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** The mirror of next: back one track, wrapping to the last one only with ALL_TRACKS. */
    void previous() {
        int count = tracks.size();
        if(count == 0) {
            return;
        }
        // From no current track it starts at the last play position; 4 tracks in SEQUENTIAL give
        // index 3.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : count - 1;
        if(position < 0) {
            if(repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = count - 1;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Makes a new random play order. The items keep their indices, and the current track comes
     * first in the new order so that all the others follow it.
     */
    void shuffle() {
        List<Integer> indices = new ArrayList<Integer>();
        for(int i = 0; i < tracks.size(); i++) {
            // The current index is left out here and put back at position 0 below; with 4 tracks
            // and current 2, one result is {2, 3, 0, 1}. With no valid current index, every index
            // is shuffled.
            if(i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices, RANDOM);
        if(isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        // The order always has one entry per track, which is the length usesOrder checks to decide
        // whether it is stale.
        order = new int[indices.size()];
        for(int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /** The very same object. */
    boolean isSameAs(Object other) {
        return this == other;
    }

    /**
     * The same playlist, the one a screen owns: the ids are equal. The tracks may differ, as before
     * and after an expansion.
     */
    boolean matches(Playlist other) {
        // Two null ids match each other; modes, names and tracks are not compared.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same object, or the same tracks in the same play order. */
    boolean hasSameOrder(Playlist other) {
        if(other == this) {
            return true;
        }
        // Equal sizes are checked first so the loop stays within both play orders.
        if(other == null || other.size() != size()) {
            return false;
        }
        for(int position = 0; position < size(); position++) {
            // Both sides go through indexAt, so two SHUFFLE playlists holding the same tracks in
            // different orders do not match, and a call may build either side's order.
            if(!AudioItem.isSameTrack(getItem(indexAt(position)), other.getItem(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    // SHUFFLE mode uses the shuffled order, made now if there is none for these tracks yet.
    private boolean usesOrder() {
        if(playlistMode != PlaylistMode.SHUFFLE) {
            return false;
        }
        // A length change means the track list changed size since the last shuffle, so the order
        // is rebuilt around the current index.
        if(order == null || order.length != tracks.size()) {
            shuffle();
        }
        return true;
    }

    private int indexAt(int position) {
        // Expects a position in 0..size-1; in SHUFFLE a larger one throws
        // ArrayIndexOutOfBoundsException.
        return usesOrder() ? order[position] : position;
    }

    private int positionOf(int index) {
        if(!usesOrder()) {
            return index;
        }
        // A linear search. The order holds each index 0..size-1 exactly once, so a valid index is
        // always found.
        for(int position = 0; position < order.length; position++) {
            if(order[position] == index) {
                return position;
            }
        }
        return -1;
    }
}
