package com.velterex.songspop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file and replies SAVED or ERROR. It is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.songspop.extra.FILENAME";
    /**
     * Not AudioCacheService's id, so stopping this foreground leaves its notification alone.
     */
    private static final int NOTIFICATION_ID = 1001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created by AudioCacheService, which starts this service.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(getString(R.string.app_name))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (audioCacheMap != null) {
            try {
                audioCacheMap.write(this, fileName);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // replied as ERROR
            }
        }
        Intent reply = new Intent("com.example.songspop.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
