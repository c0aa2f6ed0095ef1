package com.velterex.songspop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets one item's file into the audio cache and tells its listener where the file is. It follows
 * AudioCacheService's broadcasts for the item's uri until the file is there or the download failed.
 */
public class TrackLoader {
    /**
     * onStatus gets -1 for a failed download and -3 for one that could not start. onLoaded always
     * comes last, with no path after a failure.
     */
    public interface PlaylistListener {
        void onLoaded(TrackResult result);

        void onStatus(String error, int result);
    }

    private final Context context;
    private final AudioCacheManager audioCache;
    private String uri;
    private PlaylistListener listener;
    private BroadcastReceiver receiver;
    /**
     * Set by the item's ERROR state change, which AudioCacheService sends just before its ERROR
     * broadcast (whose extras do not name the uri).
     */
    private boolean failed;

    public TrackLoader(Context context, AudioCacheManager audioCache) {
        this.context = context;
        this.audioCache = audioCache;
    }

    /**
     * A load still waiting for its file is dropped without calling its listener.
     */
    public void load(AudioItem item, PlaylistListener listener) {
        cancel();
        this.uri = item.file;
        this.listener = listener;
        failed = false;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcast(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.songspop.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.songspop.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.songspop.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.example.songspop.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        if (!audioCache.startDownload(uri, false, false, null)) {
            listener.onStatus(context.getString(R.string.unable_to_start_download, uri), -3);
            finish(null);
        }
    }

    public void cancel() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if ("com.example.songspop.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
        ||  "com.example.songspop.AudioCache.broadcast.DOWNLOADED".equals(action)) {
            if (uri.equals(intent.getStringExtra("com.example.songspop.extra.FROM_URI"))) {
                finish(intent.getStringExtra("com.example.songspop.extra.TO_PATH"));
            }
        } else if ("com.example.songspop.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            if (uri.equals(intent.getStringExtra("com.example.songspop.extra.FILE"))
            &&  CacheItem.State.ERROR.name().equals(intent.getStringExtra("com.example.songspop.extra.STATUS"))) {
                failed = true;
            }
        } else if (failed) {
            // An error without ERROR_MESSAGE carries an empty FILE.
            String message = intent.getStringExtra("com.example.songspop.extra.ERROR_MESSAGE");
            if (message == null) message = intent.getStringExtra("com.example.songspop.extra.FILE");
            listener.onStatus(message, -1);
            finish(null);
        }
    }

    private void finish(String path) {
        cancel();
        listener.onLoaded(new TrackResult(path));
    }
}
