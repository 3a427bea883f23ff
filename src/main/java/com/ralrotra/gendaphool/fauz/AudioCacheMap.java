/*
 * Keeps one CacheItem per key in insertion order. Every setter goes through item(), which creates
 * a missing entry and then evicts, so writes, merges and loads all trim the map back to its
 * capacity. merge() copies the other map under that map's lock and only afterwards takes its own
 * lock. save() and load() store one JSON object per key through PrivateFiles, and load() writes
 * through the same setters. Status changes go to statusListener and file deletions to
 * deleteListener; each listener is read into a local once per use.
 */
package com.ralrotra.gendaphool.fauz;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's map from a key, the track's URI, to its CacheItem. Past its capacity the
 * oldest entries go and their files are deleted. Synchronized, since the cache's services use a
 * registered map from their worker threads too.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Stands for "no map yet"; AudioCacheService replaces it before use. */
    static final AudioCacheMap NULL_INSTANCE = new AudioCacheMap(0, null);

    /**
     * Volatile because these are assigned from outside the lock and read by whichever thread
     * writes. Callers copy them to a local first, so a listener swapped to null cannot slip in
     * between the null check and the call.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order makes the first entries iterated the oldest, which evict() removes first.
     * Putting an existing key again keeps its position.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Gets or creates the key's item. A new item is appended last and may push the oldest entries
     * out before it is returned.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    /**
     * Removes the oldest entries until the size fits the capacity; with capacity 2 and keys A, B,
     * C only A goes. A file is deleted only when the path is non-empty and the file exists, and
     * only then is the listener told, along with whether the delete worked.
     */
    private void evict() {
        for (Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
                items.size() > capacity && oldest.hasNext(); ) {
            final Map.Entry<String, CacheItem> entry = oldest.next();
            // Removal goes through the iterator, because removing from the map itself while
            // iterating would throw ConcurrentModificationException.
            oldest.remove();
            final String path = entry.getValue().path;
            final File file = new File(path);
            final DeleteListener listener = deleteListener;
            if (path.length() > 0 && file.exists()) {
                final boolean deleted = file.delete();
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }

    /** Takes in the other map's entries; where both hold a key, the other's item wins. */
    public void merge(AudioCacheMap other) {
        final Map<String, CacheItem> taken;
        // Only the other map's lock is held while copying, and it is released before this map's
        // lock is taken. This means two maps merging into each other never hold both locks at
        // once.
        synchronized (other) {
            taken = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Keys already present keep their position and new ones are appended as newest. The
            // CacheItem objects are the same references the other map holds.
            items.putAll(taken);
            evict();
        }
    }

    public synchronized void setItemInt(String key, int value) {
        item(key).value = value;
    }

    public synchronized void setItemFlag(String key, boolean available) {
        item(key).available = available;
    }

    public synchronized void setItemStatus(String key, CacheItem.Status status) {
        final CacheItem item = item(key);
        // Setting the same status again notifies no one.
        if (item.status != status) {
            item.status = status;
            final AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                // The listener runs while this map's lock is held, so a slow listener delays every
                // other caller of the map.
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setItemStatusWithProgress(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        // The lock is reentrant, so the progress and status change in one atomic step. Progress is
        // stored even when the status is unchanged and no listener hears of it.
        setItemStatus(key, status);
    }

    public synchronized CacheItem.Status getItemStatus(String key) {
        final CacheItem item = items.get(key);
        // Null, not an empty item, tells the caller the key is unknown.
        return item == null ? null : item.status;
    }

    public synchronized boolean isItemInCache(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isItemAvailable(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.available;
    }

    public synchronized String getItemPath(String key) {
        final CacheItem item = items.get(key);
        return item == null ? "" : item.path;
    }

    public synchronized void setItemPath(String key, String path) {
        final CacheItem item = item(key);
        item.path = path;
        // Only the last path component is kept; for example, /a/b/x.mp3 gives x.mp3.
        item.file = new File(path).getName();
    }

    public synchronized String getItemFile(String key) {
        final CacheItem item = items.get(key);
        return item == null ? "" : item.file;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than a new entry, so reading never adds an
        // item or causes eviction.
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * The platform sets java.io.tmpdir to the app's cache folder, so the audio cache lives there
     * without a Context.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A path for the key's file that no other download uses, keeping the URI's extension. */
    public String createTempPath(String key) {
        // For a key whose last path segment is song.mp3, this gives a name of the form
        // hexhash-nanos.mp3. A URI with no last segment, or no dot in it, gets no extension.
        final String name = Uri.parse(key).getLastPathSegment();
        final int dot = name == null ? -1 : name.lastIndexOf('.');
        // The hash ties the name to its key, and the nanoTime suffix keeps repeated downloads of
        // the same key apart.
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "-"
                + System.nanoTime() + (dot < 0 ? "" : name.substring(dot))).getPath();
    }

    /** Writes the map as JSON to a file of the app's private storage. */
    public synchronized void save(Context context, String filename) throws IOException {
        final JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // Each item becomes a five-field object, with the status stored by its enum name
                // so that load() can turn it back with valueOf. The file field is not stored.
                json.put(entry.getKey(), new JSONObject().put("path", item.path).put("status", item.status.name())
                        .put("progress", item.progress).put("value", item.value).put("available", item.available));
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
        PrivateFiles.write(context, filename, json.toString());
    }

    /** Reads back what save() wrote; a missing file throws FileNotFoundException. */
    public synchronized void load(Context context, String filename) throws IOException {
        try {
            // Entries are added to what the map already holds: a key already present keeps its
            // place and has its fields overwritten.
            final JSONObject json = new JSONObject(PrivateFiles.read(context, filename));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject saved = json.getJSONObject(key);
                // setItemPath also derives the file name from the path, which is why save() does
                // not need to write it.
                setItemPath(key, saved.getString("path"));
                final CacheItem item = item(key);
                item.status = CacheItem.Status.valueOf(saved.getString("status"));
                item.progress = saved.getInt("progress");
                item.value = saved.getInt("value");
                item.available = saved.getBoolean("available");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
