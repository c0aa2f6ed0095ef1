package com.velterex.songspop;

/**
 * What TrackLoader got for one item: the cached file's path, or null when there is none.
 */
public class TrackResult {
    public final String path;

    public TrackResult(String path) {
        this.path = path;
    }
}
