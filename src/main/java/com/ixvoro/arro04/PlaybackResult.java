/*
 * Immutable value built from one status fetch; every field is final, set in the constructor and
 * read through a getter.
 */
package com.ixvoro.arro04;

/**
 * Status of a live stream as its server reports it: the listener counts, the online status, the
 * bitrate and the song being played.
 */
final class PlaybackResult {

    /**
     * Because callers compare by reference, a result built elsewhere with all zeros and an empty
     * title does not count as empty.
     */
    private static final PlaybackResult EMPTY = new PlaybackResult(0, 0, 0, 0, 0, 0, "");

    /**
     * Stored exactly as given; no range check is made, so negative counts pass through.
     */
    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    PlaybackResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Mapping null to "" here is what keeps getSongTitle non-null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The one shared "no info" result; callers compare it by reference. */
    static PlaybackResult empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /** Non-zero when the stream is online. */
    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    /** Never null; "" when the stream names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
