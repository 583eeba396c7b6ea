/*
 * Keeps cache items in an insertion-ordered LinkedHashMap whose removeEldestEntry hook enforces
 * the capacity passed in. Any put that grows the map past maxSize evicts the eldest entry and
 * starts a background delete of its file when it was cached. Getters return an empty CacheItem for
 * unknown uris without adding one, while every setter creates the item on first use. write and
 * read share one binary layout: a count, then per item the uri, status name, cached flag, file
 * path and progress.
 */
package net.pririvio.quranmp3;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by audio uri, oldest first. Over its capacity the oldest items are dropped
 * and their downloaded files deleted. The methods are synchronized, as the loader, the saver and
 * the screens' sync tasks use a map from their own threads.
 */
public class AudioCacheMap {

    /** Told of each file deleted because its item was dropped over capacity. */
    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    /** A shared empty map, never written to. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * setStatus tells it of each real change of status; while null, no one is told.
     */
    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insertion: with maxSize 3, a fourth distinct uri makes size
                // 4, so the eldest goes and size is back to 3. Updating an existing uri does not
                // grow the map and never evicts.
                if (size() <= maxSize)
                    return false;
                // The file delete runs as a task, so the entry leaves the map without waiting for
                // it.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String uri, CacheItem item) {
        final String path = item.filePath;
        // An item not marked cached, or with an empty path, has no file deleted.
        if (item.cached && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    // The listener is read when the task finishes, so one set after the eviction
                    // is still told; null skips the call.
                    if (deleteListener != null)
                        deleteListener.onDelete(uri, path, success);
                }
            }).execute(path);
        }
    }

    /**
     * Unsynchronized helper called only from synchronized methods; the put here is what can
     * trigger an eviction.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris get CacheItem.empty() instead of null and are not added, so reading never
        // grows the map or evicts.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /** Sets the status, adding the item if needed; a change is told to the status listener. */
    public synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Setting the same status again is silent, so the listener only hears real changes.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public synchronized String getFileName(String uri) {
        // Only the last name of the stored path is returned, without its folder.
        return new File(getFilePath(uri)).getName();
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).filePath = path;
    }

    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        // Progress is set before status, so a status listener that reads the item already sees the
        // new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** The shared Podcasts folder of the external storage. */
    public String getCacheDirectory() {
        // Not synchronized, as it reads no map state; downloads go to the shared Podcasts folder
        // of external storage, not the app's private files.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** A path no other download has, in the cache directory, ending in the uri's file name. */
    public String newFilePath(String uri) {
        // The random UUID prefix keeps two downloads with the same file name apart: a uri whose
        // guessed name is sura1.mp3 becomes a random id, an underscore and sura1.mp3 in the cache
        // directory.
        return new File(getCacheDirectory(), UUID.randomUUID() + "_" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    /** Copies the other map's items into this one; where both have a uri, the other's item wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // The other map is locked too, so it cannot change while being copied; this map's lock is
        // already held by the method.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                // Fresh items are made so later changes to one map do not show in the other; each
                // put can evict this map's eldest entry when it goes over capacity.
                CacheItem to = new CacheItem();
                to.status = from.status;
                to.cached = from.cached;
                to.filePath = from.filePath;
                to.progress = from.progress;
                items.put(entry.getKey(), to);
            }
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // The count comes first so read knows how many records follow; records go out in map
        // order, eldest first.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
        // Flushes the DataOutputStream wrapper but leaves closing the caller's stream to the
        // caller.
        out.flush();
    }

    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Records go through item(), so a uri already present is overwritten in place and keeps
        // its position, while new uris are appended and may evict the eldest.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = item(in.readUTF());
            // The name must match a Status constant exactly; fields are read in the order write
            // writes them.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
        }
    }
}
