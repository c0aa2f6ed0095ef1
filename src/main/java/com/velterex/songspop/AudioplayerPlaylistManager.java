package com.velterex.songspop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class AudioplayerPlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.example.songspop.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.songspop.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.example.songspop.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLIS = "com.example.songspop.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.songspop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.example.songspop.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.songspop.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.songspop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.songspop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Helper method for creating a "load playlist" Intent.
	 * 
	 * @param context The calling Activity or Service.
	 * @param filename The name of the Playlist file to be loaded.
	 * @return A properly-configured Intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist. Without this extra, onHandleIntent falls
		// back to 86400000 ms, which is 24 h.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}
	
	/**
	 * The PlaylistLoader instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * The playlist that is currently loaded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The PlaylistExpander instance.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The current status of playlist-related processes.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Flag that indicates whether or not loading or expanding was cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the service with a named worker thread.
	 */
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1583058536_ed28b5042f_PlaylistManager");
	}
	
	/**
	 * Load a previously saved playlist file.
     *
     * @param filename the name of the playlist file
     * @param maxAgeMillis Maximum age in ms of saved playlist file | if a saved
     *        playlist file exists and is not more than maxAgeMillis old, it will be
     *        loaded; otherwise, <code>null</code> is returned. If maxAgeMillis is
     *        0, the file's age is ignored.
     * @return A Playlist instance, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus newStatus = null;
        Playlist playlist = null;

        // Each load replaces the loader reference, so onDestroy and onStartCommand cancel only the
        // most recent loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            long currentTimestamp = 0;
            try {
                currentTimestamp = System.currentTimeMillis();
                // The current time is taken before opening, so a slow open makes the file look
                // slightly younger, not older.
                playlistLoader.open(this, filename);
                // stop here if the loader was cancelled or reported an error
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    // An error is stored as ERROR_LOADING. A cancel leaves the status to the
                    // caller, which stores CANCELLED_LOADING.
                    if (playlistLoader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: maxAgeMillis 86400000 and a file modified 172800000 ms ago gives STALE
                // and a null playlist. A modification time in the future gives a negative age,
                // which also counts as STALE.
                long fileAge = currentTimestamp - playlistLoader.lastModified;
                if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
                    newStatus = PlaylistStatus.STALE;
                }
                else {
                    // read the playlist from the file.
                    playlist = playlistLoader.read(this);
                    newStatus = PlaylistStatus.FRESH;
                    // The callback runs before FRESH is stored. Code reading the status from
                    // inside it still sees the previous value.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // This must stay ahead of the IOException catch, because FileNotFoundException is
                // a subclass of IOException.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Read the status from the SharedPreferences.
     *
     * @param context The calling Activity or Service.
     * @return The status stored in the SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        // This file name must match the one in saveStatus, or the static helpers read a different
        // store.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager", 
                MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // Renaming a PlaylistStatus constant breaks values already stored by saveStatus.
            savedStatus = PlaylistStatus.valueOf(prefs.getString(
        			"STATUS", 
        			PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }

    public static String getRootPackageName() {
    	String packageName = "com.example.songspop.Audioplayer_1583058536_ed28b5042f";
    	// The result ends with a dot, so callers can append an action or broadcast suffix
    	// directly.
    	return packageName + ".PlaylistManager.";
	}

	/**
     * Set the current playlist.
     */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
     * Save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename is reported as ERROR_SAVING. In that case the error broadcast
        // carries no filename extra if the name was null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving. This is why onDestroy checks for SAVING
            // before marking the loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Set the current status of the playlist processes and store it in the
     * SharedPreferences.
     *
     * @param status {@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves this service instance. The stored copy serves the static helpers, which
        // read it without binding.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcast that the playlist has been saved.
     *
     * @param filename Filename of the playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        // broadcaster is only assigned in onCreate, so no broadcast may be sent before the service
        // is created.
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Store a status value in the SharedPreferences.
     *
     * @param prefsKey Key for the SharedPreferences entry to set
     * @param prefsValue Value for the SharedPreferences entry to set
     */
    private void saveStatus(String prefsKey, PlaylistStatus prefsValue) {
        SharedPreferences prefs = getSharedPreferences("com.example.songspop.Audioplayer_1583058536_ed28b5042f.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKey, prefsValue.name());
                // commit() writes synchronously, so readStatus in another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     *
     * @param filename Filename.
     * @param playlistId Playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so setStatus must be called before broadcastError for the
        // extra to reflect the failure.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(statusIntent);
    }

    /**
     * Get the current playlist instance.
     *
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* Static helpers that read the status from the SharedPreferences, without
     * having to bind to the service.
     */

    /**
     * Indicate whether the PlaylistManager is expanding a playlist.
     *
     * @param context The calling Activity or Service.
     * @return {@code true} if the PlaylistManager is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether the PlaylistManager is loading a playlist.
     *
     * @param context The calling Activity or Service.
     * @return {@code true} if the PlaylistManager is currently loading or expanding
     *         a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicate whether the PlaylistManager is saving a playlist.
     *
     * @param context The calling Activity or Service.
     * @return {@code true} if the PlaylistManager is currently saving or expanding
     *         a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get local broadcast manager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled. Only loading and expanding work is
        // interrupted on destroy.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is validated, so isLoadingOrExpanding
                // reports true for this whole branch.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies to intents not built by createLoadIntent.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLIS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                // even if a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before broadcasting, so receivers calling
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(statusIntent);
                    }
                }
                else {
                    // otherwise broadcast an unsuccessful result
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(statusIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // All four resource-id extras are required. A missing one gives 0, and
                // getStringArray(0) throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. If the save flag is set, savePlaylist then
                // reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // A cancel that arrived before this intent was handled skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.source = sourcePlaylist.source;
                            playlistExpander.version = sourcePlaylist.version;
                            playlist = playlistExpander.addItems(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Cancellation wins over a built playlist, matching the load branch.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(statusIntent);
                    }

                    // Saving runs after the expanded broadcast, so the stored status moves on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles a cancel request as soon as it arrives, before queued intents
     * are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // interrupt the playlist loading or expanding task, if it is in progress
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread while onHandleIntent runs on the worker thread, which
            // is why these fields are volatile. Handling cancel here avoids waiting behind the
            // queued intents.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service drops intents still queued and leads to onDestroy.
            stopSelf();
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
