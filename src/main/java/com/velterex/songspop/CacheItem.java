package com.velterex.songspop;

/**
 * One cached uri: where its file is, how big it is, its download state and whether the file was
 * kept.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath;
    public int size;
    public State state;
    public boolean persisted;

    CacheItem(String filePath, int size, State state, boolean persisted) {
        this.filePath = filePath;
        this.size = size;
        this.state = state;
        this.persisted = persisted;
    }

    /**
     * A new item with no file, size zero, READY and not persisted.
     */
    public static CacheItem empty() {
        return new CacheItem("", 0, State.READY, false);
    }

    CacheItem copy() {
        return new CacheItem(filePath, size, state, persisted);
    }
}
