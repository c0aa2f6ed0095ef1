package com.velterex.songspop;

/**
 * Receives a track's info on the main thread; null when the file has no tag.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo result);
}
