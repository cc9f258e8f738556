package com.mivorio.dev230101.app214428;

/**
 * An entry of the audio cache: where its audio is stored, how much of it has been downloaded and
 * its status.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int progress;
    public Status status = Status.READY;
    /**
     * Set when the audio is in the cache; AudioCacheService also keeps retention in it.
     */
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
