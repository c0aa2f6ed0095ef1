/*
 * Robolectric tests for AudioplayerActivity, playing tracks from a local server on the fixed port
 * 8000, which the saved playlists' urls point to. setUp resets the static playlist, audio service
 * and cache map left by earlier tests in the sandbox. start(files) first saves a playlist "Mix" as
 * an earlier run would, and start() launches the activity. Every launch, tap and click ends in
 * settle before the grid, the cached file bytes, the foreground notification, the details dialog
 * and the buttons are checked.
 */
package com.velterex.songspop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * The port must match TrackServer.start(8000), since these urls are stored in the playlist
     * before the activity runs.
     */
    private static final String URL = "http://localhost:8000/";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceHost host;
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;

    @Before
    public void setUp() throws IOException {
        server = TrackServer.start(8000);
        // static state of earlier tests in this sandbox
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // Clearing the registered map makes each activity read the cache file instead of reusing a
        // map from an earlier test.
        AudioCacheService.putCacheMap(AudioplayerActivity.CACHE_FILE_NAME, null);
        host = ServiceHost.install(app);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    @Test
    public void firstRunExpandsAndSavesBundledTracksNextRunLoadsThem() {
        // The first start finds no saved playlist, expands the bundled tracks and saves them
        // (SAVED); after the current playlist is cleared, the second start reads them back from
        // storage (FRESH).
        start();
        assertGrid("Sunrise", "River Song", "Midnight Drive");
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));
        controller.destroy();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        start();
        assertGrid("Sunrise", "River Song", "Midnight Drive");
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
    }

    @Test
    public void tappedTrackIsCachedPlayedAndDetailedAndNextMovesOn() throws IOException {
        start();
        // Position 1 is River Song; after next moves to Midnight Drive, the last track, next is
        // disabled.
        tap(1);
        assertCached("river.mp3");
        assertPlaying("Songspop");
        assertDetails("River Song", "Ana Ferro", "Waterlines", "2020", "Guitar and water sounds.");
        assertButtons(true, true);
        click(R.id.next_button);
        assertCached("midnight.mp3");
        assertPlaying("Songspop");
        assertDetails("Midnight Drive", "Low Beams", "Night Roads", "2021", "An empty road after dark.");
        assertButtons(true, false);
    }

    @Test
    public void previousGoesBackAndIsDisabledOnFirstTrack() {
        start();
        tap(1);
        click(R.id.previous_button);
        assertDetails("Sunrise", "The Velvet Hours", "Morning Light", "2019", "A slow start to the day.");
        assertButtons(false, true);
    }

    @Test
    public void untaggedTrackShowsTitleAndDescriptionOnly() throws IOException {
        start("untagged.mp3");
        tap(0);
        assertPlaying("Mix");
        assertDetails("T0", "", "", "", "D0");
    }

    @Test
    public void trackThatCannotBeFetchedToastsLastErrorAndShowsItsOwnDetails() throws IOException {
        // The first track's fetch ends in a 404, whose status message the listener stores in
        // lastError, and the activity shows it as a toast. The second entry has no uri, so next
        // toasts unable_to_start_download but still shows that track's own details.
        start("missing.mp3", "");
        tap(0);
        assertTrue(activity.lastError, activity.lastError.contains("404"));
        assertEquals(activity.lastError, ShadowToast.getTextOfLatestToast());
        assertDetails("T0", "", "", "", "D0");
        assertButtons(false, true);
        click(R.id.next_button); // no uri: the download cannot start
        assertEquals(app.getString(R.string.unable_to_start_download, ""), ShadowToast.getTextOfLatestToast());
        assertDetails("T1", "", "", "", "D1");
        assertButtons(true, false);
    }

    @Test
    public void trackThatIsNoMp3ToastsUnableToGetTrackInfo() throws IOException {
        start("notmp3.mp3");
        tap(0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A file that is not an mp3 gives the toast and no dialog 3.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenGridPicksSpanCountOfColumnsAsWideAsTheScreensShare() {
        // At this large screen a 2000-pixel grid changes the requested 3 columns to 5, while the
        // normal screen below keeps 3.
        assertEquals(5, spanCountOfGrid(3, 2000));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenGridKeepsItsSpanCount() {
        assertEquals(3, spanCountOfGrid(3, 2000));
    }

    /** Saves a playlist "Mix" of the files (titles Ti, descriptions Di) as an earlier run would. */
    private void start(String... files) throws IOException {
        String[] urls = new String[files.length], titles = new String[files.length], descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // An empty name keeps an empty uri, giving an entry that cannot be downloaded.
            urls[i] = files[i].isEmpty() ? "" : URL + files[i];
            titles[i] = "T" + i;
            descriptions[i] = "D" + i;
        }
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("mix", "Mix")
                .addItems(urls, titles, descriptions, null).build())
                .save(app, AudioplayerActivity.PLAYLIST_FILE_NAME);
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        settle();
    }

    private void settle() {
        // Five rounds of the service host and 100 ms of the main looper, so work passed back and
        // forth between the services and the activity has settled before the checks.
        for (int i = 0; i < 5; i++) {
            host.runUntilIdle();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void tap(int position) {
        ((RecyclerView) activity.findViewById(R.id.track_grid)).getChildAt(position).performClick();
        settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private void assertGrid(String... titles) {
        RecyclerView grid = activity.findViewById(R.id.track_grid);
        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i)).getText().toString());
        }
    }

    private void assertCached(String file) throws IOException {
        File cached = new File(host.service(AudioCacheService.class).getFilePath(URL + file));
        assertArrayEquals(Files.readAllBytes(new File("stubs/tracks", file).toPath()), Files.readAllBytes(cached.toPath()));
    }

    private void assertPlaying(String playlistName) {
        AudioService service = host.service(AudioService.class);
        assertNotNull(service);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(playlistName, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    /** The open details dialog and the media views show them (title, artist, album, year, description). */
    private void assertDetails(String... expected) {
        // Dialog 2 is the details dialog and must be the last one shown.
        assertEquals(Integer.valueOf(2), shadowOf(activity).getLastShownDialogId());
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        int[] ids = {R.id.details_title, R.id.details_artist, R.id.details_album, R.id.details_year, R.id.details_description};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
        }
        // text() returns null for a view that is not visible, so this check fails if the title or
        // artist view is hidden.
        assertEquals(expected[0] + "/" + expected[1], text(R.id.media_title) + "/" + text(R.id.media_artist));
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assertButtons(boolean previous, boolean next) {
        assertEquals(previous, activity.findViewById(R.id.previous_button).isEnabled());
        assertEquals(next, activity.findViewById(R.id.next_button).isEnabled());
    }

    private int spanCountOfGrid(int spanCount, int width) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(host);
        GridLayoutManager layout = new ColumnGridLayoutManager(host, spanCount);
        grid.setLayoutManager(layout);
        // The grid is swapped out for a plain view and put back, so it is attached a second time
        // and its span count is worked out again.
        for (int i = 0; i < 2; i++) { // attached again, as when its screen comes back
            host.setContentView(new View(host));
            host.setContentView(grid, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // This confirms the grid was laid out at the width asked for before its span count is
        // read.
        assertEquals(width, grid.getWidth());
        return layout.getSpanCount();
    }
}
