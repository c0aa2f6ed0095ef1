package com.velterex.songspop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of another cache file and saves that file. It is started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.example.songspop.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = "com.example.songspop.extra.KEY";
    /**
     * Not AudioCacheService's id, so stopping this foreground leaves its notification alone.
     */
    private static final int NOTIFICATION_ID = 1002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created by AudioCacheService, which starts this service.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    /**
     * In the map of AUDIO_CACHE_FILENAME, the registered one or else the saved one, marks KEY
     * downloaded and persisted at PATH, then saves that file. SAVED carries the request's extras,
     * AUTOPLAY and AUTOPLAY_INTENT among them; ERROR carries KEY.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra("com.example.songspop.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra("com.example.songspop.extra.PATH");
        Intent reply;
        try {
            AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
            if (audioCacheMap == null) {
                try {
                    audioCacheMap = AudioCacheMap.read(this, fileName,
                        AudioCacheService.getCacheCapacity());
                } catch (FileNotFoundException e) {
                    audioCacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            audioCacheMap.setFilePath(key, path);
            audioCacheMap.setPersisted(key, true);
            audioCacheMap.setState(key, CacheItem.State.DOWNLOADED);
            audioCacheMap.write(this, fileName);
            reply = new Intent("com.example.songspop.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtras(intent);
        } catch (IOException | JSONException e) {
            reply = new Intent("com.example.songspop.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra(EXTRA_KEY, key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
