/*
 * Keeps items in an access-ordered LinkedHashMap, so reads and writes through get move an item to
 * the newest end. Each put that grows the map past maxSize evicts the eldest entry. The evicted
 * entry's file is deleted on a FileDeleteTask, and deleteListener hears the outcome on the main
 * thread. Every mutator goes through addItem, and setStatus also notifies statusListener. save and
 * load share a binary layout: a count, then five fields per item in the same order.
 */
package com.mivorio.dev230101.app214428;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio items, keyed by source URL. Past maxSize the least recently used item is
 * dropped and its file deleted. Setting anything on a missing item adds it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String srcUrl, String audioPath, boolean deleted);
    }

    /**
     * A map that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set from outside; while it is null, setStatus notifies nobody.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order, so get in addItem and getItem counts as
        // a use, while containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put, and only a new key grows the size, so each addItem
                // evicts at most one entry; with maxSize 2, adding a third URL makes size 3 and
                // the eldest goes, while with maxSize 0, as in EMPTY, each added item is dropped
                // at once.
                if (size() <= maxSize) {
                    return false;
                }
                // The evicted entry's path is captured here, before the map removes the entry.
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String srcUrl, final String path) {
        // A null path or a file that is not on disk is skipped, and deleteListener is not called
        // for it.
        if (path != null && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onFinished(boolean success) {
                    if (deleteListener != null) {
                        // The listener is read when the task finishes, not when it starts, so a
                        // listener set in between still gets the result.
                        deleteListener.onDeleteResult(srcUrl, path, success);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem addItem(String srcUrl) {
        // The lookup also marks an existing item as most recently used.
        CacheItem item = items.get(srcUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(srcUrl, item);
        }
        return item;
    }

    public synchronized void setStatus(String srcUrl, CacheItem.Status status) {
        addItem(srcUrl).status = status;
        if (statusListener != null) {
            statusListener.setItemStatus(srcUrl, status);
        }
    }

    public synchronized void setProgress(String srcUrl, int progress) {
        addItem(srcUrl).progress = progress;
    }

    public synchronized void setProgressAndStatus(String srcUrl, int progress, CacheItem.Status status) {
        // Both calls hold the same reentrant lock, so no other thread sees the new progress
        // without the status, and the listener fires once, from setStatus.
        setProgress(srcUrl, progress);
        setStatus(srcUrl, status);
    }

    public synchronized void setPath(String srcUrl, String path) {
        addItem(srcUrl).path = path;
    }

    public synchronized void setDownloaded(String srcUrl, boolean downloaded) {
        addItem(srcUrl).downloaded = downloaded;
    }

    public synchronized boolean contains(String srcUrl) {
        return items.containsKey(srcUrl);
    }

    public synchronized boolean isCached(String srcUrl) {
        // A URL that is not in the map gets the default item, so the answer is false; getItem
        // never adds.
        return getItem(srcUrl).downloaded;
    }

    public synchronized CacheItem getItem(String srcUrl) {
        CacheItem item = items.get(srcUrl);
        // A new default item is returned on each call, so changes made to it are not stored.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String srcUrl) {
        return getItem(srcUrl).path;
    }

    public String getFile(String srcUrl) {
        // For a missing URL the stored path is the default "", and that empty path is what reaches
        // fileNameOf.
        return AudioCacheService.fileNameOf(getPath(srcUrl));
    }

    /**
     * The public podcasts folder, which needs no Context.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    public String createPath(String srcUrl) {
        // Only computes the path; no item is added or changed.
        return new File(getDirectory(), AudioCacheService.fileNameOf(srcUrl)).getAbsolutePath();
    }

    /**
     * Adds the other map's items, replacing those with the same URL.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other one; each put goes through removeEldestEntry, so a merge
        // can evict items and delete their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the items to the named file in the app's files, least recently used first.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The count comes first; load uses it as its loop bound.
            out.writeInt(items.size());
            // Iteration runs in access order, eldest first, so when load adds the items back in
            // file order, their recency is restored.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.progress);
                // The status is stored by constant name and read back with valueOf, so renaming a
                // constant makes older files fail to load.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
            }
        }
    }

    /**
     * Reads a map that save wrote.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The map gets the default size and no delete listener, so a file that holds more items
        // than that size evicts its oldest items as they are read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // A count of zero or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.addItem(in.readUTF());
                item.path = in.readUTF();
                item.progress = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
            }
        }
        return map;
    }
}
