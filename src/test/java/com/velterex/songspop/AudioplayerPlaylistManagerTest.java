/*
 * Tests AudioplayerPlaylistManager under Robolectric by starting it with intents and checking the
 * local broadcasts it sends, its stored status and its static current playlist. Each test starts
 * intents through run, which hands them to the app with startService and lets ServiceHost drive
 * the service and its worker thread until idle. run then reduces each caught broadcast to its
 * action suffix plus an optional status. setUp gives every test a new ServiceHost, an empty
 * current playlist and a registered receiver. Tests share one playlist.json in the app's files
 * directory, written raw by writeFile and read back with the app's own Playlist.PlaylistLoader.
 */
package com.velterex.songspop;

import static com.velterex.songspop.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    /**
     * getFileStreamPath resolves this name in the app's files directory, which is where the
     * service's load and save find it, as loadReadsSavedPlaylist and saveWritesCurrentPlaylist
     * show.
     */
    private static final String FILE = "playlist.json";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000); the max-age test ages the file by 2 * DAY to
     * get it rejected and by DAY / 2 to get it accepted.
     */
    private static final long DAY = 86_400_000L;
    /**
     * The smallest playlist the loader accepts here: id p1, name Mine and one item f.mp3 titled T,
     * the values loadReadsSavedPlaylist checks after loading.
     */
    private static final String JSON = "{\"id\":\"p1\",\"name\":\"Mine\",\"items\":[{\"file\":\"f.mp3\",\"title\":\"T\"}]}";

    /**
     * Broadcasts in arrival order; run clears the list first, so sent.get(0) is always the first
     * broadcast of the latest run.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private Application app;
    private ServiceHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // install also drops the LocalBroadcastManager singleton, so it must come before
        // registerReceiver below, or the receiver would sit on an instance that no longer gets
        // broadcasts.
        host = ServiceHost.install(app);
        // The current playlist is static and outlives a test, so it is cleared here; otherwise the
        // expand and save failure tests could find a playlist left by an earlier test.
        setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // A filter matches only if it holds every category of the intent, so this also lets
        // broadcasts that carry CATEGORY_DEFAULT reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void loadReadsSavedPlaylist() throws Exception {
        writeFile(JSON);
        assertEquals("[PLAYLIST_LOADED]", run(createLoadIntent(app, FILE)));
        assertEquals(FILE, sent.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals("p1", sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("p1 Mine", loaded.id + " " + loaded.name);
        assertEquals("f.mp3 T", loaded.items.get(0).file + " " + loaded.items.get(0).title);
        // The load leaves FRESH as the stored status, not just an in-memory flag, since readStatus
        // reads it back through the app.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void loadWithMaxAgeRejectsOnlyOlderFile() throws Exception {
        File file = writeFile(JSON);
        // Two days old against a one-day limit gives PLAYLIST_NOT_LOADED with status STALE, and
        // the current playlist stays null.
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        Intent load = createLoadIntent(app, FILE).putExtra(EXTRA_MAX_AGE_MILLIS, DAY);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load));
        assertEquals(FILE, sent.get(0).getStringExtra(EXTRA_FILENAME));
        assertNull(getCurrentPlaylist());

        file.setLastModified(System.currentTimeMillis() - DAY / 2);
        // The same intent still carries the one-day limit; half a day old is within it, so the
        // file now loads.
        assertEquals("[PLAYLIST_LOADED]", run(load));
    }

    @Test
    public void loadFailures() throws Exception {
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(createLoadIntent(app, FILE)));
        // An empty file name is reported as an ERROR broadcast with ERROR_LOADING, unlike the
        // missing file just above, which gives PLAYLIST_NOT_LOADED.
        assertEquals("[ERROR ERROR_LOADING]", run(createLoadIntent(app, "")));
        // A file that is no playlist is not loaded, so the app builds its playlist anew.
        writeFile("not json");
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(createLoadIntent(app, FILE)));
        // After a failed load the loading flag must be cleared, or isLoadingOrExpanding would keep
        // reporting work in progress.
        assertFalse(isLoadingOrExpanding(app));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandAddsBundledTracksKeepsDetailsAndSaves() throws Exception {
        // An empty item list with every detail field set, so the expected dump shows that
        // expansion adds the bundled tracks and keeps each detail.
        setCurrentPlaylist(new Playlist("p1", "Mine", "About", "Ann", "Web", "2", new ArrayList<AudioItem>()));
        // With EXTRA_SAVE_AFTER_EXPANDING the expansion is followed by a save to FILE, which is
        // why exactly two broadcasts come, in this order.
        Intent expand = expandIntent().putExtra(EXTRA_FILENAME, FILE)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand));
        assertEquals("p1", sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(FILE, sent.get(1).getStringExtra(EXTRA_FILENAME));

        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.track_files);
        String[] titles = res.getStringArray(R.array.track_titles);
        String[] descriptions = res.getStringArray(R.array.track_descriptions);
        String[] types = res.getStringArray(R.array.track_types);
        // every bundled track has its title, description and type
        assertTrue(files.length > 0);
        int n = files.length;
        assertEquals(Arrays.asList(n, n, n), Arrays.asList(titles.length, descriptions.length, types.length));
        StringBuilder items = new StringBuilder();
        // Builds the expected items in dump's format from the four parallel resource arrays, index
        // by index, so the order must match the resources.
        for (int i = 0; i < files.length; i++) {
            items.append(String.join("|", files[i], titles[i], descriptions[i], types[i])).append(';');
        }
        Playlist expanded = getCurrentPlaylist();
        // The expanded playlist is the very object in AudioService's static playlist field, so the
        // player and the manager share one instance.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        String expected = "p1|Mine|About|Ann|Web|2|" + items;
        assertEquals(expected, dump(expanded));
        assertEquals(expected, dump(readFile()));
        // SAVED rather than EXPANDED because the save ran after the expansion.
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    /** The other copies of this service: class, status reader, playlist getter, action and extra prefixes. */
    private static final String[][] COPIES = {
        {"PlaylistManager", "readStatus", "getCurrentPlaylist",
            "com.examplemaker.songspop.Audioplayer_1583058303_bd9e28ad15.PlaylistManager.", "com.examplemaker.songspop."},
        {"Audioplayer_1583058204_355dcc5eca_PlaylistManager", "getStatus", "getCurrentPlaylist",
            "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.", "com.exampledev.songspop."},
        {"Audioplayer_1583058259_f9310399a9_PlaylistManager", "readStatus", "getLoadedPlaylist",
            "com.velterex.songspop.Audioplayer_1583058259_f9310399a9.PlaylistManager.", "com.velterex.songspop."},
        {"Audioplayer_1583058633_cd61b23e37_PlaylistManager", "loadStatus", "getCurrentPlaylist",
            "com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.", "com.velterex.songspop."},
    };

    @Test
    public void everyCopyStoresAReadErrorAndHandsTheExpandedPlaylistOn() throws Exception {
        // Each row names a service class, its static status reader, its static playlist getter,
        // its action prefix and its extra prefix; the same checks run for each class.
        for (String[] copy : COPIES) {
            Class<?> service = Class.forName("com.velterex.songspop." + copy[0]);
            ClassParameter<?> context = ClassParameter.from(Context.class, app);
            Intent load = ReflectionHelpers.callStaticMethod(service, "createLoadIntent",
                    context, ClassParameter.from(String.class, FILE));
            // A file that does not parse must leave ERROR_LOADING as the stored status of this
            // class.
            writeFile("not json");
            app.startService(load);
            host.runUntilIdle();
            // The status readers are looked up with a ContextWrapper parameter, so the type is
            // declared as ContextWrapper even though an Application is passed.
            ClassParameter<?> wrapper = ClassParameter.from(ContextWrapper.class, app);
            assertEquals(copy[0], PlaylistStatus.ERROR_LOADING, ReflectionHelpers.callStaticMethod(service, copy[1], wrapper));

            writeFile(JSON);
            String extra = copy[4] + "PlaylistManager.extra.";
            // Load and expand are started together and run in start order, so the expansion works
            // on the playlist this load has just read.
            app.startService(load);
            app.startService(new Intent(copy[3] + "action.EXPAND", null, app, service)
                    .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types));
            host.runUntilIdle();
            // EXPANDED, not SAVED, since this intent asks for no save.
            assertEquals(copy[0], PlaylistStatus.EXPANDED, ReflectionHelpers.callStaticMethod(service, copy[1], wrapper));
            assertSame(copy[0], ReflectionHelpers.callStaticMethod(service, copy[2]),
                    ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        }
    }

    @Test
    public void expandWithoutCurrentPlaylistFails() {
        // With no current playlist, expansion ends in ERROR with ERROR_EXPANDING and leaves the
        // playlist null.
        assertEquals("[ERROR ERROR_EXPANDING]", run(expandIntent()));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        Playlist playlist = playlist("p1");
        setCurrentPlaylist(playlist);
        assertEquals("[PLAYLIST_SAVED]", run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE)));
        assertEquals(FILE, sent.get(0).getStringExtra(EXTRA_FILENAME));
        // The round trip through the file keeps every field, including the non-ASCII title Café.
        assertEquals(dump(playlist), dump(readFile()));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
    }

    @Test
    public void saveWithoutCurrentPlaylistFails() {
        assertEquals("[ERROR ERROR_SAVING]", run(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE)));
        // A failed save must create no file at all.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /**
     * CANCEL is handled at once in onStartCommand, LOAD and EXPAND later on the worker thread:
     * started first, CANCEL is sure to be seen by the work queued after it, whatever the timing.
     */
    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        writeFile(JSON);
        // CANCEL given before LOAD turns the load into an ERROR with CANCELLED_LOADING, naming the
        // file, and no playlist is set.
        assertEquals("[ERROR CANCELLED_LOADING]", run(intent(ACTION_CANCEL), createLoadIntent(app, FILE)));
        assertEquals(FILE, sent.get(0).getStringExtra(EXTRA_FILENAME));
        assertNull(getCurrentPlaylist());

        Playlist current = playlist("p2");
        setCurrentPlaylist(current);
        // Only the start of the list is fixed, so whatever follows the first broadcast is not
        // checked.
        assertTrue(run(intent(ACTION_CANCEL), expandIntent()).startsWith("[ERROR CANCELLED_EXPANDING"));
        assertEquals("p2", sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // A cancelled expansion keeps the current playlist as the same object.
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void statusHelpersReadWhatServiceStored() {
        // No status has been stored yet in this test's app, so the reader falls back to UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        // A created service instance is needed to call its private setStatus by reflection.
        AudioplayerPlaylistManager service = Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
        for (PlaylistStatus status : PlaylistStatus.values()) {
            ReflectionHelpers.callInstanceMethod(service, "setStatus",
                    ClassParameter.from(PlaylistStatus.class, status));
            // Expected helper results: isExpanding only for EXPANDING, isLoadingOrExpanding for
            // LOADING or EXPANDING, isSavingOrExpanding for SAVING or EXPANDING.
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(status, readStatus(app));
            assertEquals(expanding, isExpanding(app));
            assertEquals(expanding || status == PlaylistStatus.LOADING, isLoadingOrExpanding(app));
            assertEquals(expanding || status == PlaylistStatus.SAVING, isSavingOrExpanding(app));
        }
    }

    /** Starts the intents as the app does, runs the service and lists the broadcasts it sent. */
    private String run(Intent... intents) {
        sent.clear();
        for (Intent intent : intents) {
            // startService only records the intent; the service sees it when host.runUntilIdle
            // dispatches it.
            app.startService(intent);
        }
        host.runUntilIdle();
        List<String> names = new ArrayList<>();
        for (Intent intent : sent) {
            String status = intent.getStringExtra(EXTRA_STATUS);
            String action = intent.getAction();
            // Keeps the action after its last dot and appends the status extra when present; an
            // action ending in .PLAYLIST_NOT_LOADED with status STALE becomes "PLAYLIST_NOT_LOADED
            // STALE", and toString gives "[PLAYLIST_NOT_LOADED STALE]".
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return names.toString();
    }

    private Intent intent(String action) {
        // An explicit component in the app's package, which ServiceHost needs to find the service
        // class for dispatch.
        return new Intent(action, null, app, AudioplayerPlaylistManager.class);
    }

    private Intent expandIntent() {
        // Expansion takes its tracks from these four array resource ids: files, titles,
        // descriptions and types.
        return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }

    private static Playlist playlist(String id) {
        return new Playlist(id, "Mine", "About", "Ann", "Web", "2", Arrays.asList(
                new AudioItem("a.mp3", "Café", "First", "audio/mpeg"),
                new AudioItem("b.ogg", "Bee", "Second", "audio/ogg")));
    }

    /**
     * Details joined by '|', then each item's four fields joined by '|' and closed by ';';
     * playlist("p1") gives
     * "p1|Mine|About|Ann|Web|2|a.mp3|Café|First|audio/mpeg;b.ogg|Bee|Second|audio/ogg;".
     */
    private static String dump(Playlist p) {
        StringBuilder out = new StringBuilder(String.join("|", p.id, p.name, p.description, p.author,
                p.source, p.version)).append('|');
        for (AudioItem item : p.items) {
            out.append(String.join("|", item.file, item.title, item.description, item.type)).append(';');
        }
        return out.toString();
    }

    private File writeFile(String text) throws Exception {
        File file = app.getFileStreamPath(FILE);
        // The files directory may not exist yet in a fresh test app, and FileOutputStream would
        // fail without it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    private Playlist readFile() throws Exception {
        // open must come before read; this is the same loader class used for loading, so the check
        // covers what the app itself would read back.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, FILE);
        return loader.read(app);
    }
}
