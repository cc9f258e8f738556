package com.mivorio.dev230101.app214428;

import android.app.PendingIntent;

/**
 * What a bound client calls on AudioCacheService. The client gets the service from the
 * {@link ServiceBinder} that onBind returns.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void setItemStatus(String srcUrl, CacheItem.Status status);
    }

    void setItemProgress(String srcUrl, int progress);

    void setItemProgressStatus(String srcUrl, int progress, CacheItem.Status status);

    void setItemStatus(String srcUrl, CacheItem.Status status);

    boolean startDownload(String srcUrl, boolean overwriteIfCached, boolean autoplay, PendingIntent autoplayIntent);

    String getCachePath();

    boolean hasItem(String srcUrl);

    boolean isItemCached(String srcUrl);

    boolean downloadItem(String srcUrl);

    boolean deleteItem(String srcUrl);

    CacheItem getItem(String srcUrl);

    String getItemPath(String srcUrl);

    String getItemFile(String srcUrl);

    void setItemRetained(String srcUrl, boolean retained);
}
