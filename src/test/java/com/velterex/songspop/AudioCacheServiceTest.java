/*
 * Robolectric tests for AudioCacheService, driven through its start intents and through the
 * AudioCacheManager handed out by its binder. Each test calls start, which starts and binds the
 * service, makes a cache file current and then empties seen, so only broadcasts caused by the test
 * body are checked. Requests go in either as intents (run) or as binder calls, and each is
 * followed by host.runUntilIdle before any assertion. The local receivers registered in setUp
 * collect every AudioCache broadcast into seen, and got and states read their extras back in
 * arrival order. Tracks come from a local HTTP server and are compared byte for byte with the
 * files under stubs/tracks.
 */
package com.velterex.songspop;

import static com.velterex.songspop.CacheItem.State.CANCELLED;
import static com.velterex.songspop.CacheItem.State.DOWNLOADED;
import static com.velterex.songspop.CacheItem.State.ERROR;
import static com.velterex.songspop.CacheItem.State.QUEUED;
import static com.velterex.songspop.CacheItem.State.READY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined with short names: intent() builds A + "action." + name, the receivers listen
     * on A + "broadcast." + name, and every extra is read as X + key.
     */
    private static final String A = "com.example.songspop.AudioCache.";
    private static final String X = "com.example.songspop.extra.";

    /**
     * Every broadcast of the eight actions registered in setUp, in the order it arrived; start
     * clears it after its own setup traffic.
     */
    private final List<Intent> seen = new ArrayList<>();
    private Application app;
    private ServiceHost host;
    private HttpServer server;
    /**
     * Set by the ServiceConnection in start; tests cast it to AudioCacheService to reach
     * mergeAndDelete.
     */
    private AudioCacheManager cache;

    @Before
    public void setUp() throws IOException {
        // static state of earlier tests: the registered maps
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        app = RuntimeEnvironment.getApplication();
        host = ServiceHost.install(app);
        // Port 0 takes any free port, which is why addresses are built through url() from the
        // running server instead of being written out.
        server = TrackServer.start(0);
        // The same list of actions is what got and states can see; a broadcast action missing here
        // never reaches seen.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
            "STATUS_CHANGE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            on(A + "broadcast." + action, seen::add);
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadActionDownloadsNotifiesAutoplaysAndSavesTheMap() throws Exception {
        // The cache file is made current before the download, so the finished download is saved
        // into dl.json and shows up in its SAVED broadcast.
        start("dl.json");
        String uri = url("sunrise.mp3");
        // A one-element array lets the lambda store the notification as it stands at each PROGRESS
        // broadcast; after the last one, both progress and maximum must equal the stub's size.
        Notification[] progress = new Notification[1];
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        on("com.example.songspop.FileDownloader.broadcast.PROGRESS",
            i -> progress[0] = shadowOf(nm).getNotification(R.id.audio_download_notification));
        // The autoplay intent goes only to this package, so the count below sees exactly the one
        // broadcast sent when the download finished.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
            new Intent("test.AUTOPLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        run(intent("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
            .putExtra(X + "AUTOPLAY_INTENT", autoplay));

        // Only STATUS_CHANGE broadcasts whose FILE extra is this uri count, so the other tracks'
        // traffic cannot disturb the sequence.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(uri));
        String path = cache.getFilePath(uri);
        // The downloaded file lies directly in the cache directory, not in a subfolder of it.
        assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
        assertArrayEquals(stub("sunrise.mp3"), Files.readAllBytes(Paths.get(path)));
        assertEquals(List.of(path), got("DOWNLOADING", "TO_PATH"));
        assertEquals(List.of(path), got("DOWNLOADED", "TO_PATH"));
        int size = stub("sunrise.mp3").length;
        assertEquals(size, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(size, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
            .filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
        assertEquals(List.of("dl.json"), got("SAVED", "FILENAME"));
        // Reading the file back checks what was written to disk, not only the service's copy in
        // memory.
        CacheItem saved = AudioCacheMap.read(app, "dl.json", 8).getItem(uri);
        assertEquals(path, saved.filePath);
        assertEquals(DOWNLOADED, saved.state);
        assertTrue(saved.persisted);
        // After the queue is done the service has left the foreground.
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void cachedUriIsNotDownloadedAgainUnlessOverwriteIsAsked() throws Exception {
        String uri = url("river.mp3");
        // Capacity 8 matches the 8 passed to every AudioCacheMap.read here.
        AudioCacheMap map = new AudioCacheMap(8, null);
        String path = cached(map, uri);
        // Written before start, so the setCurrentFile in start loads this map with the uri already
        // downloaded.
        map.write(app, "hit.json");
        start("hit.json");

        // A cached uri is still accepted; the service answers with ALREADY_IN_CACHE and a READY
        // status and sends no DOWNLOADING.
        assertTrue(cache.queueDownload(uri));
        host.runUntilIdle();
        assertEquals(List.of(path), got("ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(List.of("READY"), states(uri));
        assertEquals(path, cache.getFilePath(uri));
        assertTrue(got("DOWNLOADING", "TO_PATH").isEmpty());

        // With its first flag set, startDownload fetches the cached uri again into a new path,
        // unlike the queueDownload above.
        assertTrue(cache.startDownload(uri, true, false, null));
        host.runUntilIdle();
        String newPath = cache.getFilePath(uri);
        assertNotEquals(path, newPath);
        assertEquals(List.of(newPath), got("DOWNLOADED", "TO_PATH"));
        assertArrayEquals(stub("river.mp3"), Files.readAllBytes(Paths.get(newPath)));
    }

    @Test
    public void downloadAfterACacheHitOrAnEmptyUriSavesTheMapAndLeavesTheForeground() throws Exception {
        String hit = url("river.mp3");
        AudioCacheMap map = new AudioCacheMap(8, null);
        cached(map, hit);
        map.write(app, "fg.json");
        start("fg.json");
        assertTrue(cache.queueDownload(hit));
        // The empty uri is refused at once with false.
        assertFalse(cache.queueDownload(""));

        String uri = url("midnight.mp3");
        cache.queueDownload(uri);
        host.runUntilIdle();
        assertEquals(List.of(uri), got("DOWNLOADED", "FROM_URI"));
        assertEquals(List.of("fg.json"), got("SAVED", "FILENAME"));
        assertTrue(read("fg.json").isCached(uri));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithTheMessage() {
        start("err.json");
        String missing = url("nothere.mp3");
        String page = url("page"); // text/html, refused for audio
        cache.queueDownload(missing);
        cache.queueDownload(page);
        host.runUntilIdle();

        // The missing track reaches DOWNLOADING before failing, while the page is refused for its
        // content type; both end in ERROR.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), states(missing));
        assertEquals(ERROR, cache.getCacheItem(page).state);
        // Error messages arrive in queue order, one for each failed uri.
        assertEquals(List.of("HTTP 404 Not Found", "Unacceptable content type text/html"),
            got("ERROR", "ERROR_MESSAGE"));
        // The refused page leaves no file behind, and neither failed uri counts as cached.
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(cache.isCached(missing) || cache.isCached(page));
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloadsButNotLaterRequests() {
        start("cancel.json");
        String running = url("slow/sunrise.mp3");
        String queued = url("midnight.mp3");
        String later = url("slow/river.mp3"); // keeps the downloader busy
        long[] cancelAt = new long[1];
        // Each branch ends with host.dispatch, so its requests are handed on from within the
        // receiver rather than after it returns.
        on(A + "broadcast.DOWNLOADING", i -> {
            String uri = i.getStringExtra(X + "FROM_URI");
            if (uri.equals(running)) {
                cache.cancelDownload(queued); // first: taken before the running one can end
                cache.cancelDownload(running);
                cancelAt[0] = System.currentTimeMillis();
                host.dispatch();
            } else if (uri.equals(later)) {
                while (System.currentTimeMillis() <= cancelAt[0]) Thread.onSpinWait();
                cache.queueDownload(queued); // requested after its cancel
                host.dispatch();
            }
        });
        cache.queueDownload(running);
        cache.queueDownload(queued);
        cache.queueDownload(later);
        host.runUntilIdle();

        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), states(running));
        // The cancelled running download leaves no partial file.
        assertFalse(new File(cache.getFilePath(running)).exists());
        // The second request for queued runs in full after its first run was cancelled.
        assertEquals(List.of("QUEUED", "CANCELLED", "QUEUED", "DOWNLOADING", "DOWNLOADED"), states(queued));
        assertEquals(DOWNLOADED, cache.getCacheItem(later).state);
    }

    @Test
    public void deleteRemovesTheFileAndUncachesTheUri() throws Exception {
        String uri = url("midnight.mp3");
        String goneUri = url("river.mp3");
        AudioCacheMap map = new AudioCacheMap(8, null);
        String path = cached(map, uri);
        // goneUri stays in the map as downloaded although its file no longer exists.
        new File(cached(map, goneUri)).delete();
        map.write(app, "del.json");
        start("del.json");

        run(intent("DELETE").putExtra(X + "FROM_URI", uri));
        assertFalse(new File(path).exists());
        assertEquals(List.of(uri), got("DELETED", "FROM_URI"));
        assertEquals(List.of(path), got("DELETED", "TO_PATH"));
        assertFalse(cache.isCached(uri));
        // The deleted uri keeps an item, reset to READY, instead of being removed from the map.
        assertEquals(READY, cache.getCacheItem(uri).state);

        // Deleting a uri whose file is already gone still returns true and uncaches it, but sends
        // no DELETED broadcast, so the count stays at one.
        assertTrue(cache.deleteCachedFile(goneUri)); // file already gone: uncached, no broadcast
        host.runUntilIdle();
        assertFalse(cache.isCached(goneUri));
        assertEquals(1, got("DELETED", "FROM_URI").size());
    }

    @Test
    public void saveAndLoadCacheKeepDirectoryAndStates() throws Exception {
        start("sl.json");
        run(intent("LOAD_CACHE").putExtra(X + "FILENAME", "sl.json")); // no such file yet
        // Loading a file that does not exist gives one ERROR broadcast and no LOADED.
        assertEquals(List.of(""), got("ERROR", "FILE"));
        assertTrue(got("LOADED", "FILENAME").isEmpty());

        Files.write(app.getFileStreamPath("sl.json").toPath(), ("{\"directory\":\"/tmp/elsewhere\",\"items\":["
            + "{\"uri\":\"u1\",\"path\":\"/tmp/elsewhere/1.mp3\",\"size\":5,\"state\":\"DOWNLOADED\",\"persisted\":true},"
            + "{\"uri\":\"u2\",\"path\":\"\",\"size\":0,\"state\":\"CANCELLED\",\"persisted\":false}]}").getBytes());
        // Without FILENAME the current file is loaded, and its directory replaces the service's
        // cache directory.
        run(intent("LOAD_CACHE")); // the current file
        assertEquals(List.of("sl.json"), got("LOADED", "FILENAME"));
        assertEquals("/tmp/elsewhere", cache.getCacheDirectory());
        assertEquals("/tmp/elsewhere/1.mp3", cache.getFilePath("u1"));
        assertTrue(cache.isCached("u1"));
        assertEquals(CANCELLED, cache.getCacheItem("u2").state);

        // Although ONLY_IF_CHANGED is set, this save is written, because the load above counts as
        // a change.
        run(intent("SAVE_CACHE").putExtra(X + "FILENAME", "sl2.json").putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals(List.of("sl2.json"), got("SAVED", "FILENAME"));
        AudioCacheMap saved = AudioCacheMap.read(app, "sl2.json", 8);
        assertEquals("/tmp/elsewhere", saved.getDirectory());
        CacheItem item = saved.getItem("u1");
        assertEquals(DOWNLOADED, item.state);
        assertEquals(5, item.size);
        assertTrue(item.persisted);
        assertEquals(CANCELLED, saved.getItem("u2").state);

        assertTrue(app.getFileStreamPath("sl2.json").delete());
        // With nothing changed since the last save, this one writes nothing and sends no SAVED, so
        // the deleted file stays gone.
        run(intent("SAVE_CACHE").putExtra(X + "FILENAME", "sl2.json").putExtra(X + "ONLY_IF_CHANGED", true));
        assertEquals(1, got("SAVED", "FILENAME").size()); // nothing changed since
        assertFalse(app.getFileStreamPath("sl2.json").exists());
    }

    @Test
    public void aChangeMadeWhileTheFileIsSavingIsWrittenByTheNextSave() throws Exception {
        start("busy.json");
        cache.setItemState("u1", READY);
        app.startService(intent("SAVE_CACHE"));
        host.dispatch(); // the saver writes u1; its SAVED reply waits for the main looper
        while (!app.getFileStreamPath("busy.json").exists()) Thread.onSpinWait();
        long savingSince = System.currentTimeMillis();
        while (System.currentTimeMillis() <= savingSince) Thread.onSpinWait();
        cache.setItemState("u2", READY);
        run(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true)); // ignored: still saving
        run(intent("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertTrue(read("busy.json").containsItem("u2"));
    }

    @Test
    public void theFirstCurrentFileKeepsTheItemsGatheredBeforeIt() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setState("uri:f", DOWNLOADED);
        saved.write(app, "first.json");
        start(""); // no current file yet
        cache.setItemState("uri:g", READY);
        cache.setCurrentFile("first.json");
        host.runUntilIdle();
        assertEquals(List.of("first.json"), got("LOADED", "FILENAME"));
        assertTrue(cache.containsItem("uri:f") && cache.containsItem("uri:g"));
    }

    @Test
    public void setCurrentFileSavesTheCurrentOneAndLoadsTheNewOne() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("uri:b", DOWNLOADED);
        other.write(app, "b.json");
        start("a.json");
        cache.setItemState("uri:a", READY);

        cache.setCurrentFile("b.json");
        host.runUntilIdle();
        assertEquals(List.of("a.json"), got("SAVED", "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "a.json", 8).containsItem("uri:a"));
        assertEquals(List.of("b.json"), got("LOADED", "FILENAME"));
        assertTrue(cache.containsItem("uri:b"));
        assertFalse(cache.containsItem("uri:a"));

        // SAVE_CACHE with no FILENAME now goes to b.json, the new current file.
        run(intent("SAVE_CACHE")); // no FILENAME: the current file
        assertEquals(List.of("a.json", "b.json"), got("SAVED", "FILENAME"));
    }

    @Test
    public void mergeAndDeleteMergesTheOtherFileOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("uri:o", DOWNLOADED);
        other.write(app, "o.json");
        start("m.json");
        cache.setItemState("uri:m", READY);

        ((AudioCacheService) cache).mergeAndDelete("o.json");
        host.runUntilIdle();
        assertEquals(List.of("o.json"), got("LOADED", "FILENAME"));
        assertTrue(cache.containsItem("uri:o"));
        assertTrue(cache.containsItem("uri:m"));
        assertFalse(app.getFileStreamPath("o.json").exists());
        // The merged item reaches the current file on its next save.
        run(intent("SAVE_CACHE"));
        assertTrue(AudioCacheMap.read(app, "m.json", 8).containsItem("uri:o"));

        other.setState("uri:o2", READY);
        other.write(app, "o.json");
        ((AudioCacheService) cache).mergeAndDelete("o.json");
        host.runUntilIdle();
        assertFalse(cache.containsItem("uri:o2"));
        assertTrue(app.getFileStreamPath("o.json").exists());
    }

    @Test
    public void mergeSkipsAMissingFileForGoodButRetriesAMalformedOne() throws Exception {
        start("mm.json");
        Files.write(app.getFileStreamPath("bad.json").toPath(), ("{\"directory\":\"/x\",\"items\":[{\"uri\":\"u\","
            + "\"path\":\"\",\"size\":0,\"state\":\"LOST\",\"persisted\":false}]}").getBytes());
        ((AudioCacheService) cache).mergeAndDelete("gone.json");
        ((AudioCacheService) cache).mergeAndDelete("bad.json");
        host.runUntilIdle();
        assertFalse(cache.containsItem("u"));
        assertTrue(got("LOADED", "FILENAME").isEmpty());

        for (String name : new String[] {"gone", "bad"}) {
            AudioCacheMap map = new AudioCacheMap(8, null);
            map.setState("uri:" + name, READY);
            map.write(app, name + ".json");
            ((AudioCacheService) cache).mergeAndDelete(name + ".json");
        }
        host.runUntilIdle();
        assertFalse(cache.containsItem("uri:gone"));
        assertTrue(cache.containsItem("uri:bad"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereThenBroadcast() throws Exception {
        start("t1.json");
        String uri = url("untagged.mp3");
        CacheItem[] atBroadcast = new CacheItem[1];
        // read wraps checked exceptions in AssertionError, which lets this lambda call it.
        on(A + "broadcast.DOWNLOADED", i -> atBroadcast[0] = read("t1.json").getItem(uri));
        cache.queueDownload(uri); // tagged t1.json
        cache.setCurrentFile("t2.json");
        host.runUntilIdle();

        assertEquals(DOWNLOADED, atBroadcast[0].state);
        assertTrue(atBroadcast[0].persisted);
        assertEquals(List.of(atBroadcast[0].filePath), got("DOWNLOADED", "TO_PATH"));
        assertArrayEquals(stub("untagged.mp3"), Files.readAllBytes(Paths.get(atBroadcast[0].filePath)));
        assertFalse(cache.containsItem(uri));
    }

    @Test
    public void binderQueriesAndSettersReportEveryStateChange() throws Exception {
        String uri = url("sunrise.mp3");
        AudioCacheMap map = new AudioCacheMap(8, null);
        String path = cached(map, uri);
        map.write(app, "q.json");
        start("q.json");
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(uri, cache.getItemKey(path));
        // A path with no item maps to an empty key.
        assertEquals("", cache.getItemKey(path + ".x"));
        // The cache folder used by these tests is audio_cache under java.io.tmpdir.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath(),
            cache.getCacheDirectory());

        String u = "http://x/q.mp3";
        assertFalse(cache.containsItem(u));
        assertEquals(READY, cache.getCacheItem(u).state);
        assertFalse(cache.containsItem(u)); // a query adds nothing
        cache.setItemDetails(u, 42, QUEUED);
        // The size set here replaces the 42 given to setItemDetails.
        cache.setItemSize(u, 7);
        cache.setItemState(u, ERROR);
        // An ERROR item is not cached until setItemPersisted marks it, after which isCached holds
        // despite the ERROR state.
        assertFalse(cache.isCached(u));
        cache.setItemPersisted(u, true);
        host.runUntilIdle();
        assertEquals("", cache.getItemKey("")); // u has no file yet
        assertEquals(List.of("QUEUED", "ERROR"), states(u));
        CacheItem item = cache.getCacheItem(u);
        assertEquals(7, item.size);
        assertEquals(ERROR, item.state);
        assertTrue(item.persisted && cache.isCached(u) && cache.containsItem(u));
        // getCacheItem returns a copy, so changing it leaves the service's item at 7.
        item.size = 0; // a copy
        assertEquals(7, cache.getCacheItem(u).size);
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedFileIsDeletedAndBroadcast() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, null);
        String p1 = cached(map, "u1");
        String p2 = cached(map, "u2");
        // Registering the map under this name makes start reuse the object instead of reading a
        // file.
        AudioCacheService.putCacheMap("lru.json", map);
        start("lru.json"); // reuses the registered map

        assertTrue(cache.isCached("u1")); // u2 is now the least recently used
        cache.setItemState("u3", READY);
        host.runUntilIdle();
        assertTrue(new File(p1).exists());
        assertFalse(new File(p2).exists());
        assertEquals(List.of("u2"), got("DELETED", "FROM_URI"));
        assertEquals(List.of(p2), got("DELETED", "TO_PATH"));
        assertFalse(cache.containsItem("u2"));
    }

    // helpers

    /** Starts and binds the service as AudioplayerActivity does, then makes cacheFile current. */
    @SuppressWarnings("unchecked")
    private void start(String cacheFile) {
        // The service is started before binding, then the looper is run so onServiceConnected has
        // set cache before setCurrentFile uses it.
        app.startService(intent("START"));
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The unchecked cast relies on the service's binder being a LocalBinder of
                // AudioCacheManager.
                cache = ((LocalBinder<AudioCacheManager>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.runUntilIdle();
        cache.setCurrentFile(cacheFile);
        host.runUntilIdle();
        // The broadcasts sent by starting and loading are dropped, so each test checks only its
        // own.
        seen.clear();
    }

    private Intent intent(String action) {
        return new Intent(app, AudioCacheService.class).setAction(A + "action." + action);
    }

    private void run(Intent intent) {
        app.startService(intent);
        host.runUntilIdle();
    }

    private void on(String action, Consumer<Intent> hook) {
        IntentFilter filter = new IntentFilter(action);
        // An IntentFilter matches only if it lists every category of the intent, so adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hook.accept(intent);
            }
        }, filter);
    }

    /** The extra key of each AudioCache broadcast of the action, in order. */
    private List<String> got(String action, String key) {
        List<String> values = new ArrayList<>();
        for (Intent i : seen) {
            if ((A + "broadcast." + action).equals(i.getAction())) values.add(i.getStringExtra(X + key));
        }
        return values;
    }

    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent i : seen) {
            // Status broadcasts name their uri in the FILE extra, not in FROM_URI.
            if ((A + "broadcast.STATUS_CHANGE").equals(i.getAction())
                && uri.equals(i.getStringExtra(X + "FILE"))) states.add(i.getStringExtra(X + "STATUS"));
        }
        return states;
    }

    /** Adds uri to the map as downloaded, with a new file in the cache folder. */
    private static String cached(AudioCacheMap map, String uri) throws IOException {
        // The three bytes written stand for track data; a persisted DOWNLOADED entry is what
        // isCached and the cache hits above need.
        String path = map.newFilePath(uri);
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), new byte[] {1, 2, 3});
        map.setFilePath(uri, path);
        map.setPersisted(uri, true);
        map.setState(uri, DOWNLOADED);
        return path;
    }

    private AudioCacheMap read(String cacheFile) {
        try {
            return AudioCacheMap.read(app, cacheFile, 8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private String url(String path) {
        return TrackServer.url(server, path);
    }

    private static byte[] stub(String name) throws IOException {
        // The path is relative to the working directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs/tracks", name));
    }
}
