/*
 * Nearly every method is keyed by an item's source uri. getItemKey goes the other way, from a file
 * path back to its uri. The activity calls setCurrentFile with its cache file name as soon as it
 * connects.
 */
package com.velterex.songspop;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to its bound clients.
 */
public interface AudioCacheManager {
    interface StatusListener {
        /**
         * Receives the uri of an item together with the state it has just changed to.
         */
        void onStatusChanged(String fromUri, CacheItem.State state);
    }

    boolean containsItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    String getCacheDirectory();

    boolean startDownload(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    String getFilePath(String fromUri);

    /**
     * Looks up which uri owns a file path, the reverse of getFilePath.
     */
    String getItemKey(String filePath);

    boolean isCached(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setItemSize(String fromUri, int size);

    void setItemState(String fromUri, CacheItem.State state);

    void setItemDetails(String fromUri, int size, CacheItem.State state);

    void setItemPersisted(String fromUri, boolean persist);

    void setCurrentFile(String cacheFileName);
}
