/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. The static currentPlaylist passes results between steps, so EXPAND
 * and SAVE act on whatever the last successful LOAD or EXPAND stored. Each step records its
 * progress with setStatus, which writes both a field and a SharedPreferences entry, so the static
 * isXxx helpers can read it from other components. Results go out as local broadcasts, and CANCEL
 * takes effect in onStartCommand rather than in the work queue.
 */
package com.velterex.songspop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velterex.songspop.Playlist.PlaylistExpander;
import com.velterex.songspop.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583058633_cd61b23e37_PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because onStartCommand runs on the main thread and writes them
     * while onHandleIntent may be using them on the worker thread.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;
    /**
     * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it, so the status must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent. The LOAD and EXPAND paths check it so they can report a cancelled
     * outcome.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and outlives a single run of it.
     * LOAD and EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1583058633_cd61b23e37_PlaylistManager() {
        super("Audioplayer_1583058633_cd61b23e37_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.action.LOAD", null, context, Audioplayer_1583058633_cd61b23e37_PlaylistManager.class);
        intent.putExtra("com.velterex.songspop.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies a
        // positive age. Without this extra, onHandleIntent would default to one day.
        intent.putExtra("com.velterex.songspop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, not found or unreadable, with the status set to match.
     * It also returns null when the loader is cancelled or has an error after open, and then the
     * status stays as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Each load gets a new loader. This replaces any earlier one, so CANCEL and onDestroy
        // reach only the current one.
        this.playlistLoader = new PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            PlaylistStatus newStatus;
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
                    // lastModified is compared as a millisecond time. For example, with a max age
                    // of 86400000 (24 hours), a file modified 30 hours earlier has an age of
                    // 108000000 and is reported STALE.
                    final long fileAge = currentTimeMillis - this.playlistLoader.lastModified;
                    // A positive max age rejects files that are older than it (or dated in the future)
                    if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistLoader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (this.playlistLoader.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus stored, so any component holding a ContextWrapper can query
     * it. It returns UNKNOWN when nothing is stored yet, and valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    /**
     * The prefix shared by every action and broadcast name this class uses.
     */
    public static String getActionPrefix() {
        return "com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.";
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1583058633_cd61b23e37_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Both failure branches set ERROR_SAVING before broadcastError, because the error broadcast
     * carries the current status. A null playlist or a null or empty filename fails without
     * attempting to write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field serves this instance's broadcasts and the preference serves loadStatus. commit
     * writes synchronously, so the new value is stored before setStatus returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velterex.songspop.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name as the reason. The filename and playlistId are
     * added only when non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.velterex.songspop.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.velterex.songspop.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.velterex.songspop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1583058633_cd61b23e37_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work without a reference
     * to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent runs, and every broadcast in this class goes through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a file being written is not
        // cancelled. A pending or running load is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velterex.songspop.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 milliseconds, which is 24 hours, when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra("com.velterex.songspop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Any cancel flag takes precedence over the result. Even a playlist that was
                    // read is then reported as CANCELLED_LOADING instead of PLAYLIST_LOADED.
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is set before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist. The status stays
                            // FRESH, as set by loadPlaylist.
                            Audioplayer_1583058633_cd61b23e37_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.velterex.songspop.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.velterex.songspop.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The status tells receivers the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.velterex.songspop.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.velterex.songspop.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by a previous LOAD, EXPAND or
                // setCurrentPlaylist. With none, it fails with ERROR_EXPANDING and sends no id.
                final Playlist sourcePlaylist = Audioplayer_1583058633_cd61b23e37_PlaylistManager.currentPlaylist;
                if (sourcePlaylist != null) {
                    final String id = sourcePlaylist.id;
                    // All four resource ids must name string arrays. An absent extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist.
                    final int filesResId = intent.getIntExtra("com.velterex.songspop.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.velterex.songspop.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.velterex.songspop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.velterex.songspop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.velterex.songspop.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A save is only requested when the filename is not empty. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.velterex.songspop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the work before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else {
                        if (sourcePlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // Each EXPAND gets a new expander, replacing the previous one, so
                                // CANCEL and onDestroy reach only the current one.
                                this.playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (this.playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expander takes its metadata from the playlist being
                                    // expanded.
                                    this.playlistExpander.description = sourcePlaylist.description;
                                    this.playlistExpander.author = sourcePlaylist.author;
                                    this.playlistExpander.source = sourcePlaylist.source;
                                    this.playlistExpander.version = sourcePlaylist.version;
                                    expandedPlaylist = this.playlistExpander.addItems(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that reached the expander during addItems or build discards the
                    // result, even if a playlist was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // The order here is status, AudioService, currentPlaylist, broadcast, then
                        // the optional save. The save therefore writes the expanded playlist and
                        // moves the status on to SAVING, then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audioplayer_1583058633_cd61b23e37_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.velterex.songspop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds now. savePlaylist reports
                // ERROR_SAVING if it is null or the filename is missing.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audioplayer_1583058633_cd61b23e37_PlaylistManager.currentPlaylist, intent.getStringExtra("com.velterex.songspop.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel requests are handled immediately instead of waiting in the work queue
        if (intent != null && "com.velterex.songspop.Audioplayer_1583058633_cd61b23e37.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The intent is still passed to super, which queues it for onHandleIntent like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
