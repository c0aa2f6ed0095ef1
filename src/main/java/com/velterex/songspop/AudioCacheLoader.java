/*
 * Loads a saved audio cache map in the background and reports how it went. The map is read from
 * the file named by the FILENAME extra, using the capacity AudioCacheService gives, and then
 * registered with the service under that same name. The outcome goes out as a local broadcast
 * whose action ends in the result, echoing the file name and the MERGE_AND_DELETE flag.
 */
package com.velterex.songspop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME, registers it with AudioCacheService and replies
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.songspop.extra.FILENAME";
    /**
     * Nothing here reads or acts on this flag; it is only copied from the request to the reply.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.songspop.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // With the service's capacity, the loaded map drops its least recently used items once
            // it holds more than that many.
            AudioCacheMap audioCacheMap = AudioCacheMap.read(this, fileName,
                AudioCacheService.getCacheCapacity());
            AudioCacheService.putCacheMap(fileName, audioCacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // Receivers must filter on the full action string, for example the prefix followed by
        // "LOADED".
        Intent reply = new Intent("com.example.songspop.AudioCacheLoader.broadcast." + result);
        // An intent's categories must all appear in a receiver's filter, so only filters that list
        // CATEGORY_DEFAULT receive this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        // The flag defaults to false when the request lacks it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
