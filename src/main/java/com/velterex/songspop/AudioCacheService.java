/*
 * Caches downloaded audio for one current cache file at a time. The cache is an in-memory
 * AudioCacheMap keyed by source URI. Separate services do the work: FileDownloader fetches files,
 * AudioCacheLoader and AudioCacheSaver read and write a map's file, and AudioCacheUpdater records
 * downloads that finish for a file that is no longer current. This service starts them with
 * intents and hears back through local broadcasts handled by four inner receivers. The receivers
 * update item states, a set of pending URIs and a download counter; when the counter reaches zero,
 * the changed map is saved and the foreground notification is removed. Status changes on the
 * current map are rebroadcast locally and passed to externalListener when one is set.
 */
package com.velterex.songspop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Registry of maps by cache file name, shared by every instance and created on the first
     * putCacheMap; as a ConcurrentHashMap it allows lookups while entries change, but it cannot
     * hold null keys or values, which putCacheMap screens out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity given to each AudioCacheMap this class constructs; what a map does when it reaches
     * that size is decided inside AudioCacheMap.
     */
    static int getCacheCapacity() { return 1024; }

    /**
     * Count of downloads that raised the foreground notification and have not yet ended. It goes
     * up in startForegroundNotification and down in the receivers, and is clamped at zero;
     * reaching zero saves the map if it changed and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * Name of the file that cacheMap belongs to; while it is empty, setCurrentFile merges the
     * items gathered so far into the first file chosen, and saveCache has no name to save under.
     */
    private String currentFileName = "";
    /**
     * A file whose load waits for the running save to end; each of the three saver outcomes loads
     * it and resets it, and loadFile clears it when it starts that same load.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, empty when none; startSaving refuses a second save of this name,
     * and the saver receiver ignores results carrying any other name.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the normal load in flight; loadFile refuses to start the same load twice, and the
     * loader receiver uses it to accept only the matching CANCELLED, FILE_NOT_FOUND or ERROR
     * result.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Source URIs handed to the downloader and not yet finished; each removal site sets the field
     * back to null once the set is empty, so null means no pending URIs.
     */
    private Set<String> pendingUrls;
    /**
     * Shared with every map this service builds or adopts. It turns the map's file-deletion
     * reports into a DELETED broadcast, or into an ERROR broadcast whose message names the path it
     * could not delete.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener =
    new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            } else {
                String message = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(fromUri, message);
            }
        }
    };
    /**
     * Java runs field initializers in textual order, so cacheDeleteListener is already set when
     * this map is built; the map gets its status listener only in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);
    LocalBroadcastManager localBroadcastManager;
    /**
     * Wall-clock milliseconds of the latest status change, load or merge, compared with
     * lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime on SAVED, so a change made while the
     * save runs still counts as unsaved.
     */
    private long savingStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional second receiver of status changes, called after the local STATUS_CHANGE broadcast.
     */
    private StatusListener externalListener;

    /**
     * A null or empty key is ignored, and a null map removes the entry instead of being stored.
     * Example: putCacheMap("a", null) drops "a", and putCacheMap("", map) does nothing.
     */
    public static void putCacheMap(String key, AudioCacheMap audioCacheMap) {
        if (key == null || key.length() <= 0) return;
        boolean isRemove = (audioCacheMap == null);
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) return;
        if (isRemove) {
            cacheMaps.remove(key);
        } else {
            cacheMaps.put(key, audioCacheMap);
        }
    }

    /**
     * Returns null for a null or empty key, before the registry exists, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    // uris whose downloads are still in progress
    private void addPendingUrl(String value) {
        // Created on first use, because every removal resets the field to null when the set
        // empties; adding a URI already present leaves the set as it was.
        if (pendingUrls == null) pendingUrls = new ArraySet<String>();
        pendingUrls.add(value);
    }

    /**
     * False for a null key and whenever no set exists.
     */
    final boolean isPending(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    /**
     * Each call counts one more active download. Calling startForeground again with the same
     * notification id replaces the notification shown, so all downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sets a "notfound_" flag for the name in this service's private preferences; mergeAndDelete
     * reads the flag and skips any name that has it. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
            "AudioCacheService", Context.MODE_PRIVATE
        );
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true); //value: true=doesn't exist
        editor.apply();
    }

    /**
     * Skips an empty name, a null map, or a name already being saved. The map is registered under
     * the name before the saver starts, so getCacheMap can reach it by that name even after this
     * service drops its own reference.
     */
    private void startSaving(String cacheFileName, AudioCacheMap audioCacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0
        ||  audioCacheMap == null
        ||  cacheFileName.equals(savingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCacheMap(cacheFileName, audioCacheMap);
        intent.putExtra("com.example.songspop.extra.FILENAME", cacheFileName);
        savingFileName = cacheFileName;
        savingStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // before that.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Reuses a map already registered under the name and reattaches this service's listeners so
     * its changes are reported here. With mergeAndDelete, the current items are copied into it.
     * Otherwise a new map, holding the current items with mergeAndDelete, becomes current at once
     * and the file is loaded in the background. The LOADED broadcast then calls this again, and
     * this time it finds the registered map.
     */
    private void switchCurrentFile(String cacheFileName, boolean mergeAndDelete) {
        AudioCacheMap oldMap = getCacheMap(cacheFileName);
        if (oldMap != null) {
            // An adopted map may have been built elsewhere; its delete and status reports are
            // pointed here, so deletions and state changes on it are broadcast by this service.
            oldMap.deleteListener = cacheDeleteListener;
            oldMap.statusListener = internalListener;
            // The identity check keeps putAll from copying a map into itself when the registry
            // entry is already the map in use.
            if (mergeAndDelete && cacheMap != null && oldMap != cacheMap) {
                // merge the current map INTO OLD MAP
                oldMap.putAll(cacheMap);
            }
            cacheMap = oldMap;
        } else { // that is, oldMap not found in cacheMaps
            // Keeps the outgoing map so its items can be copied after cacheMap is replaced; it
            // stays null when no merge was asked for.
            AudioCacheMap gathered = mergeAndDelete ? cacheMap : null;
            cacheMap = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);
            cacheMap.statusListener = internalListener;
            if (gathered != null) cacheMap.putAll(gathered);
            putCacheMap(cacheFileName, cacheMap);
            loadFile(cacheFileName);
        }
        // Set on both branches, after the map is chosen, so receivers comparing file names with
        // currentFileName see the new file.
        currentFileName = cacheFileName;
    }

    /**
     * Throws NullPointerException on a null name, and an empty name is ignored. Example: the
     * service starts with no name, downloads two items, then setCurrentFile("a") merges them into
     * a's map. A later setCurrentFile("b") registers and saves a's map under "a", then switches
     * without merging. With cacheMap null, as after onDestroy, it switches without merging.
     */
    public final void setCurrentFile(String cacheFileName) {
        if (cacheFileName.length() <= 0) return;
        if (cacheMap != null) {
            if (cacheFileName.equals(currentFileName)) return;
            if (currentFileName != null && currentFileName.length() > 0) {
                putCacheMap(currentFileName, cacheMap);
                // Saves under the old name whether or not anything changed; startSaving still
                // refuses it if a save of that name is running.
                saveCacheFor(currentFileName);
                switchCurrentFile(cacheFileName, false);
                return;
            }
            switchCurrentFile(cacheFileName, true);
            return;
        }
        switchCurrentFile(cacheFileName, false);
    }

    /**
     * Ignores empty names and a load already running for the same name. The loader starts with
     * startService, not as a foreground service like the saver, and the loaded map comes back
     * through the LOADED broadcast.
     */
    final void loadFile(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0
        ||  cacheFileName.equals(loadingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.example.songspop.extra.FILENAME", cacheFileName);
        loadingFileName = cacheFileName;
        startService(intent);
        // Clearing the waiting name here keeps a saver outcome from starting the same load a
        // second time.
        if (cacheFileName.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * Throws on a null name. It asks the loader to read another cache file with MERGE_AND_DELETE
     * set, and the loader receiver then merges it. Names flagged by markNotFound, and the current
     * file, are skipped. It does not touch loadingFileName, so a merge load neither blocks nor is
     * blocked by a normal load.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) return;
        boolean alreadyNotFound = false; //saves rechecking a file that has already failed
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE
            );
            if (sharedPreferences != null) {
                alreadyNotFound = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        if (alreadyNotFound || filename.equals(currentFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.example.songspop.extra.FILENAME", filename);
        //includes a MERGE_AND_DELETE extra
        intent.putExtra("com.example.songspop.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Saves the current map only if it changed since the last completed save. With currentFileName
     * empty, startSaving returns at once, so items gathered before any file is chosen are not
     * written by this path.
     */
    private void saveCache() {
        if (!hasChangedSinceSave()) return;
        startSaving(currentFileName, cacheMap);
    }

    /**
     * Unlike saveCache there is no change check; it always asks for a save of the current map
     * under the given name.
     */
    private void saveCacheFor(String cacheFileName) {
        startSaving(cacheFileName, cacheMap);
    }

    // local broadcasts
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songspop.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songspop.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songspop.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports that a download began for an item that belongs to the
     * current file or map.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songspop.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songspop.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songspop.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver confirms the save whose name matches savingFileName.
     */
    private void broadcastSaved(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.songspop.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songspop.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Also sent after a merge-and-delete load, and then FILENAME holds the merged file's name, not
     * the current file's.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.songspop.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songspop.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the map's delete listener and by deleteCachedFile; TO_PATH carries the path of the
     * deleted file.
     */
    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songspop.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songspop.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songspop.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the downloader receiver for results it accepts, and by the updater receiver after
     * AudioCacheUpdater records a download for another file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.songspop.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songspop.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songspop.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loader and saver cancellations share this action; only FILENAME tells which file it
     * concerns.
     */
    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.songspop.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songspop.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no ERROR_MESSAGE and an empty FILE, which is how listeners can tell it apart from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.songspop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songspop.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * In the delete paths the FILE extra holds a source URI rather than a cache file name.
     */
    final void broadcastErrorMessage(String cacheFileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.songspop.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songspop.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.songspop.extra.FILE", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Util
    private boolean hasChangedSinceSave() {
        // Both are wall-clock milliseconds. lastChangeTime is set by status changes and loads;
        // when the saver reports SAVED, lastSaveTime takes the time that save started.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so each progress update edits the same notification. The channel id
     * "audio_cache" matches the channel created in onCreate; the notification is ongoing and
     * alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache"
            );
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Takes the text after the last '/', or after the last '\' only when there is no '/'; a name
     * with neither comes back whole. Example: "/data/cache/song.mp3" gives "song.mp3", and null
     * gives "".
     */
    private static String extractFileName(String filePath) {
        if (filePath == null) return "";
        int index = filePath.lastIndexOf('/');
        if (index < 0) index = filePath.lastIndexOf('\\');
        String fileName = (index < 0) ? filePath : filePath.substring(index + 1);
        return fileName;
    }

    // AudioCacheManager: remote communications
    public final boolean containsItem(String fromUri) {
        // These accessors delegate to the current map. When cacheMap is null, as after onDestroy,
        // they return defaults: false, CacheItem.empty() or "".
        if (cacheMap != null) return cacheMap.containsItem(fromUri);
        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    /**
     * Returns true when the URI is already pending, with no new request; when a cached file still
     * exists, after marking it READY and broadcasting ALREADY_IN_CACHE; or when a download request
     * is sent. Returns false with no map, an empty URI, or no network. A cached entry whose file
     * is gone falls through to a fresh download.
     */
    public final boolean startDownload(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null tests because isPending already treats a null URI as not
        // pending.
        if (isPending(fromUri)) return true; //already in queue
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        File cacheFile;
        if (!overwriteExisting) {
            if (cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                cacheFile = new File(filePath);
                if (cacheFile.exists()) {
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
        }
        // The network is checked before the notification is raised, so a refused request never
        // adds to activeDownloadCount.
        if (!NetworkUtils.isAvailable()) return false;
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each accepted download adds one to activeDownloadCount; the matching decrement comes
        // from a receiver when the download ends.
        startForegroundNotification(notification);
        cacheMap.setState(fromUri, CacheItem.State.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        // The mkdirs result is ignored; it is false also when the directory already exists.
        dir.mkdirs(); //make sure directory exists
        // The new path is stored in the map first, and TO_PATH reads it back from there.
        String filePath = cacheMap.newFilePath(fromUri);
        cacheMap.setFilePath(fromUri, filePath);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.example.songspop.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.songspop.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.example.songspop.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.songspop.extra.AUTOPLAY", autoplay);
        // The file that is current when the request is made; results come back with this name, and
        // the receiver compares it with currentFileName to tell whether the current map or
        // AudioCacheUpdater should record the result.
        intent.putExtra("com.example.songspop.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.example.songspop.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.example.songspop.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // overwriteExisting only decides whether the cache check above runs; the downloader always
        // receives OVERWRITE false.
        final boolean accept_overwrite = false;
        intent.putExtra("com.example.songspop.extra.OVERWRITE", accept_overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.songspop.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        addPendingUrl(fromUri);
        return true;
    }

    /**
     * A plain download: existing files are reused, nothing plays, and no PendingIntent is
     * attached.
     */
    public final boolean queueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) return cacheMap.getFilePath(fromUri);
        return "";
    }

    /**
     * Reverse lookup from a cached file path to the item's key.
     */
    public final String getItemKey(String filePath) {
        if (cacheMap != null) return cacheMap.getItemKey(filePath);
        return "";
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) return cacheMap.isCached(fromUri);
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request; for any other state nothing happens.
     * pendingUrls and the counter change later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.State itemState = cacheMap.getState(fromUri);
        if (itemState == CacheItem.State.QUEUED
        ||  itemState == CacheItem.State.DOWNLOADING) {
            Intent intent = new Intent("com.example.songspop.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.example.songspop.extra.FROM_URI", fromUri);
            intent.putExtra("com.example.songspop.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.example.songspop.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns true whenever the map lists the item as cached, even if its path is empty or the
     * deletion later fails; the outcome arrives through FileDeleteTask's callback as DELETED or
     * ERROR. A file already missing is marked unpersisted and READY at once, with no broadcast.
     * Returns false with no map, an empty URI, or an uncached item.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        if (cacheMap.isCached(fromUri)) {
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setPersisted(fromUri, false);
                                    cacheMap.setState(fromUri, CacheItem.State.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(fromUri, message);
                                }
                            }
                        }
                    );
                    task.execute(path);
                } else {
                    cacheMap.setPersisted(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The item setters below forward to the current map and do nothing while cacheMap is null.
     */
    public final void setItemSize(String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, size);
        }
    }

    public final void setItemState(String fromUri, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final void setItemDetails(String fromUri, int size, CacheItem.State state) {
        if (cacheMap != null) {
            cacheMap.setDetails(fromUri, size, state);
        }
    }

    public final void setItemPersisted(String fromUri, boolean persist) {
        if (cacheMap != null) {
            cacheMap.setPersisted(fromUri, persist);
        }
    }

    // BroadcastReceivers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the downloader's five broadcasts. A result is acted on when it was requested for
         * the current file, or when the current map holds the URI; the checks use the map in place
         * when the broadcast arrives. The actions are mutually exclusive, so an early return only
         * ends the matching branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.example.songspop.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while the same file was current. Example:
            // requested under "a" while "b" is current now gives false, yet the item is still
            // updated below if b's map holds the URI.
            boolean isCurrentFile = (cacheFile != null && cacheFile.equals(currentFileName));
            if ("com.example.songspop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songspop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.example.songspop.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                        // Covers a DOWNLOADING report for a URI not requested by startDownload;
                        // the set ignores duplicates.
                        addPendingUrl(fromUri); //just in case
                        broadcastDownloading(fromUri, filePath);
                    }
                }
            }
            if ("com.example.songspop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songspop.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.containsItem(fromUri)) {
                        String filePath = intent.getStringExtra("com.example.songspop.extra.TO_PATH");
                        cacheMap.setPersisted(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.songspop.extra.AUTOPLAY", false);
                        // The caller's PendingIntent is fired once the file is on disk; a
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songspop.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay intent was cancelled; nothing to play
                                }
                            }
                        }
                        // Computed before the URI is removed, since after removal isPending would
                        // report false.
                        boolean inPendingList = (isCurrentFile || isPending(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, filePath);
                        // Only downloads this service counted are subtracted. At zero the count is
                        // clamped so extra results cannot drive it negative, the map is saved if
                        // it changed, and the notification is removed.
                        if (inPendingList) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download requested under another file, all original extras plus the
                    // file name, key and path go to AudioCacheUpdater so that file records it. Its
                    // SAVED broadcast then sends DOWNLOADED and does the pending bookkeeping, if
                    // this branch did not already.
                    if (!isCurrentFile) {
                        String filePath = intent.getStringExtra("com.example.songspop.extra.TO_PATH");
                        if (cacheFile != null && !cacheFile.isEmpty()
                        &&  fromUri != null && !fromUri.isEmpty()
                        &&  filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                "com.example.songspop.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                Bundle bundle = intent.getExtras();
                                updateIntent.putExtras(bundle);
                            }
                            updateIntent.putExtra("com.example.songspop.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updateIntent.putExtra("com.example.songspop.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.songspop.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.example.songspop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songspop.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentFile && !cacheMap.containsItem(fromUri)) return;
                long progress = intent.getLongExtra("com.example.songspop.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.example.songspop.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.example.songspop.extra.TO_PATH");
                // Only the target file's name is shown as the notification text.
                String targetFileName = (toPath != null) ? extractFileName(toPath) : "";
                // Progress uses total as the maximum. When TOTAL_BYTES is missing, both values are
                // 0, and setProgress(0, 0, false) shows no progress bar.
                Notification notification = getNotificationBuilder()
                    .setContentText(targetFileName)
                    .setProgress(((int) total), ((int) progress), false)
                    .build();
                // Posting under the foreground notification's id updates that notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.example.songspop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songspop.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentFile && !cacheMap.containsItem(fromUri)) return;
                // The state change reaches listeners through internalListener; unlike DOWNLOADED,
                // no result broadcast is sent here.
                cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }
            if ("com.example.songspop.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songspop.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrentFile && !cacheMap.containsItem(fromUri)) return;
                cacheMap.setState(fromUri, CacheItem.State.ERROR);
                String errorMessage = intent.getStringExtra("com.example.songspop.extra.ERROR_MESSAGE");
                // A forwarded message goes out on the ERROR action without a FILE extra; with no
                // message, the plain broadcastError is used.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.example.songspop.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.example.songspop.extra.ERROR_MESSAGE", errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                // Same bookkeeping as a finished download: drop the URI, count down, and at zero
                // save and leave the foreground.
                if (isCurrentFile || isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles loader results for both normal and merge-and-delete loads. Normal CANCELLED,
            // FILE_NOT_FOUND and ERROR results count only when the name matches loadingFileName; a
            // normal LOADED counts only for the current file.
            String action = intent.getAction();
            if ("com.example.songspop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.songspop.extra.FILENAME");
                if (cacheFileName == null || cacheFileName.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.example.songspop.extra.MERGE_AND_DELETE", false
                );
                if (mergeAndDelete) {
                    boolean valid = false;
                    File oldFile = null;
                    String oldPath = null;
                    // Merging the current file into itself is skipped, and nothing is done unless
                    // a map is registered under the other name.
                    if (cacheFileName.length() > 0
                    && !cacheFileName.equals(currentFileName)) {
                        AudioCacheMap otherMap = getCacheMap(cacheFileName);
                        if (otherMap != null) {
                            if (otherMap != null) {
                                otherMap.deleteListener = cacheDeleteListener;
                                otherMap.statusListener = internalListener;
                                // The current items are copied into the other file's map, which
                                // then becomes the current map and is registered under the current
                                // name. With currentFileName empty, putCacheMap ignores that
                                // registration.
                                if (otherMap != cacheMap && cacheMap != null) {
                                    otherMap.putAll(cacheMap);
                                }
                                cacheMap = otherMap;
                                putCacheMap(currentFileName, cacheMap);
                            }
                            // Delete the now-useless file
                            oldFile = getFileStreamPath(cacheFileName);
                            oldPath = oldFile.getAbsolutePath();
                            if (oldFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // nothing to do here
                                        }
                                    }
                                );
                                deleteTask.execute(oldPath);
                            }
                            // remember this file so it is not merged again
                            markNotFound(AudioCacheService.this, cacheFileName);
                            if (cacheFileName != null && cacheFileName.length() > 0
                            && cacheMaps != null) {
                                // The merged map lives on as cacheMap under the current name, so
                                // the other name's entry is dropped from the registry.
                                cacheMaps.remove(cacheFileName);
                            }
                            valid = true;
                        }
                    }
                    if (valid) {
                        // Marks the merged contents as changed, so the next saveCache writes them
                        // under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFileName);
                    }
                } else if (cacheFileName.equals(currentFileName)) {
                    // The merge flag adopts the map registered for this file; if it is a different
                    // object from cacheMap, items added to the interim map while loading are
                    // copied into it. A LOADED for a file that is no longer current is ignored.
                    switchCurrentFile(cacheFileName, true);
                    if (cacheFileName.equals(pendingFileName)) pendingFileName = "";
                    // The loaded state counts as a change, so the next saveCache writes it back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(cacheFileName);
                    loadingFileName = ""; //forget this, loading is done
                }
            } else if ("com.example.songspop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.songspop.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = ""; //forget this, loading is done
                }
            } else if ("com.example.songspop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.songspop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.example.songspop.extra.MERGE_AND_DELETE", false
                );
                // A missing file in a merge is flagged so it is not tried again, and nothing is
                // broadcast; a missing file in a normal load reports an error.
                if (mergeAndDelete) {
                    // make note of the missing file so it will not be attempted again
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = ""; //forget this, loading is done
                }
            } else if ("com.example.songspop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.songspop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.example.songspop.extra.MERGE_AND_DELETE", false
                );
                // A failed merge load is ignored and not flagged, so mergeAndDelete may try that
                // file again.
                if (!mergeAndDelete && cacheFileName != null
                && cacheFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = ""; //forget this, loading is done
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each of the three outcomes ends the save with the matching name and then starts any load
         * that was waiting; results for other names are ignored. Only SAVED moves lastSaveTime, so
         * after CANCELLED or ERROR the changes still count as unsaved.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.songspop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.songspop.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // The save's start time is used, not now. Example: save starts at 1000, a
                    // change at 1500, SAVED at 2000 gives lastSaveTime 1000, which is less than
                    // 1500, so hasChangedSinceSave stays true.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(cacheFileName);
                    savingFileName = ""; //saving is done
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.songspop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.songspop.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = ""; //saving is done
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.songspop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.songspop.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = ""; //saving is done
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.songspop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songspop.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                String filePath = intent.getStringExtra("com.example.songspop.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.example.songspop.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songspop.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // the autoplay intent was cancelled; nothing to play
                        }
                    }
                }
                // If the downloader receiver already handled this URI because the current map held
                // it, the URI is no longer pending, so only the broadcast repeats and the counter
                // is not decremented twice.
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(fromUri, filePath);
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCache();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, filePath);
                }
            } else if ("com.example.songspop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songspop.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.songspop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.songspop.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Attached to the current map; each state change stamps lastChangeTime, so saveCache sees
     * unsaved work, and is broadcast as STATUS_CHANGE with the state's enum name and the URI in
     * FILE.
     */
    private StatusListener internalListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.State state) {
            //changeTime
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.songspop.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.songspop.extra.STATUS", state.name());
            intent.putExtra("com.example.songspop.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) externalListener.onStatusChanged(fromUri, state);
        }
    };

    // service overrides
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder holding this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast helper or receiver registration below runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; this one uses the id the
        // builder uses, low importance, secret on the lock screen, and no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies the map; it is replaced only when null or the
        // shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), cacheDeleteListener);
        }
        cacheMap.statusListener = internalListener;

        // Each receiver is registered with the local broadcast manager for its own actions plus
        // CATEGORY_DEFAULT, matching the category the senders add.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.songspop.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.songspop.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.songspop.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.songspop.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songspop.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.songspop.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.songspop.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songspop.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The in-flight save name is reset as the receiver that tracks it is registered.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.songspop.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.songspop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.songspop.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songspop.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.songspop.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.songspop.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.songspop.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no results are handled once teardown starts.
        // saveCache still starts a save of changed data; startSaving has registered the map under
        // its name, so nulling the field below leaves that map reachable. The SAVED result is no
        // longer received here.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCache();
        if (cacheMap != null) {
            // Detaching the listeners stops a map kept in the registry from calling back into this
            // destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Default behavior only; the cache map is not trimmed here.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Dispatches on the intent's action; an unknown action falls through to the return.
        if (action.equals("com.example.songspop.AudioCache.action.START")) {
            // do nothing; already handled by onCreate
        } else if (action.equals("com.example.songspop.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.example.songspop.extra.FILENAME");
            // Without a FILENAME extra the current file is used; if both are empty, startSaving
            // ignores the request.
            if ((cacheFileName == null || cacheFileName.length() == 0)
            && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.songspop.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped when nothing changed since the last
            // completed save; without it the save always starts.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCacheFor(cacheFileName);
            }
        } else if (action.equals("com.example.songspop.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.example.songspop.extra.FILENAME");
            // Same fallback to the current file as SAVE_CACHE; an empty result is ignored by
            // loadFile.
            if ((cacheFileName == null || cacheFileName.length() == 0)
            && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFileName = currentFileName;
            }
            loadFile(cacheFileName);
        } else if (action.equals("com.example.songspop.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.example.songspop.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.songspop.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.songspop.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.songspop.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.songspop.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here; callers learn the outcome from the local
            // broadcasts.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.songspop.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.songspop.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // NOT_STICKY: don't recreate service
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Default behavior only; downloads in progress are not cancelled here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }
}
