/*
 * Keeps one cache record per track URI, holding the file path, status, progress and finished flag.
 * The lookups never add entries, while every setter goes through obtain. Only setStatus and
 * setProgressAndStatus notify the listener, and they do so after the fields are set. writeToParcel
 * and CREATOR have to keep the same field order.
 */
package com.ixvoro.arro04;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache map: one CacheItem per track URI. The setters create the entry for a URI they do not
 * know; the getters answer an empty item, "", false or NONE for it. The map is parceled to and
 * from the saver and loader services; its listener is not.
 */
public final class AudioCacheMap implements PlaylistLoader, Parcelable {

    /** Stands for "no map"; AudioCacheService replaces it with a new map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so a parceled and unparceled map lists its entries in the order
     * they were first touched.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * CREATOR builds maps without a listener, so a loaded map reports nothing until setListener is
     * called.
     */
    private transient CacheListener listener;

    AudioCacheMap() {
    }

    /**
     * For example, setPath("u", p) on an empty map leaves one record, keyed "u".
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheState status) {
        if (listener != null) { listener.onStatusChanged(uri, status); }
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown URI gets an empty item but no entry, so contains stays false.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public String getTempPath(String uri) {
        String path = getPath(uri);
        // For example, "/c/ab" gives "/c/ab.tmp", while an unknown URI gives "" rather than
        // ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The map is made with new or unparceled, without a Context, so the directory is an absolute
     * one on external storage. Callers check that the storage is mounted (PlaybackFlags.isAvailable).
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.ixvoro.arro04/cache").getPath();
    }

    @Override
    public void setProgress(String uri, int progress) {
        // A change to progress alone does not notify the listener.
        obtain(uri).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheState status) {
        CacheItem item = obtain(uri);
        item.progress = progress;
        item.status = status;
        // The listener runs after both fields are set, so it already sees the new progress.
        notifyStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        obtain(uri).status = status;
        notifyStatus(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // A record that was never marked finished counts as not cached.
        return item != null && item.finished;
    }

    @Override
    public CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheState.NONE;
    }

    /** A new random file name in the cache directory; the URI only names the entry. */
    @Override
    public String generatePath(String uri) {
        // Each call gives a different path, and only setPath stores one in the record.
        return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
    }

    @Override
    public void setFinished(String uri, boolean finished) {
        obtain(uri).finished = finished;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first, so CREATOR knows how many five-field records follow; status is
        // written by its enum name.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.finished ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readString());
                item.path = in.readString();
                // valueOf throws IllegalArgumentException for an unknown name, and
                // AudioCacheLoader answers that with ERROR.
                item.status = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.finished = in.readInt() != 0;
                map.items.put(item.uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
