/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers start it with intents carrying one of
 * the ACTION_* values, and createLoadIntent builds the load request. onHandleIntent picks the work
 * by action, and each step records a PlaylistStatus both in a volatile field and in a private
 * preferences file, so the static helpers such as isLoading can ask about progress from any
 * ContextWrapper. The last loaded or expanded playlist lives in a static field: expand and save
 * read it, and the loaded and expanded broadcasts replace it. Cancel requests are caught in
 * onStartCommand so they reach work already under way.
 */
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
 * PlaylistManager is used to handle loading/saving of playlists so you don't tie up the
 * UI thread.
 */
public class Audioplayer_1583058259_f9310399a9_PlaylistManager extends IntentService {
	
    private static final String ACTION_PREFIX = 
			"com.velterex.songspop.Audioplayer_1583058259_f9310399a9.PlaylistManager";
	/**
	 * The status preferences file shares its name with the action prefix.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX;
	protected static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast.";
	protected static final String ACTION_PREFIX_ = ACTION_PREFIX + ".action.";
	/**
	 * Extras use their own prefix, so extra names do not follow from ACTION_PREFIX the way action
	 * and broadcast names do.
	 */
	private static final String EXTRA_PREFIX = "com.velterex.songspop.PlaylistManager.extra.";
	
	/**
	 * STATUS_KEY is also the preference key under which setStatus saves the status; the other keys
	 * only form the extra names below.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String FILENAME_KEY = "FILENAME";
	private static final String FILES_RES_ID_KEY = "FILES_RES_ID";
	private static final String TITLES_RES_ID_KEY = "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_KEY = "SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_MILLISECS_KEY = "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_KEY = "PLAYLIST_ID";
	
	public static final String ACTION_LOAD = ACTION_PREFIX_ + "LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX_ + "SAVE";
	public static final String ACTION_EXPAND= ACTION_PREFIX_ + "EXPAND";
	public static final String ACTION_CANCEL= ACTION_PREFIX_ + "CANCEL";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + FILENAME_KEY;
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + FILES_RES_ID_KEY;
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + TITLES_RES_ID_KEY;
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			EXTRA_PREFIX + DESCRIPTIONS_RES_ID_KEY;
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			EXTRA_PREFIX + TRACK_TYPES_RES_ID_KEY;
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + SAVE_AFTER_EXPANDING_KEY;
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + MAX_AGE_MILLISECS_KEY;
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + PLAYLIST_ID_KEY;

	/**
	 * Broadcasts go out through LocalBroadcastManager, so a receiver must register with it to see
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// This is manipulated by setStatus().
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Persists across onDestroy() but not process restart.  We need access to this for
	// save/expand. Be careful.
	private static Playlist loadedPlaylist = null;
	
	// Set from onStartCommand() when a cancel request arrives and read in onHandleIntent().
	private volatile boolean cancelled;
	
	// This is manipulated in the onHandleIntent() thread and read from onDestroy().
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	
	/** Used by sendBroadcast(), intents will be sent only to components in this app. */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1583058259_f9310399a9_PlaylistManager() {
		super("Audioplayer_1583058259_f9310399a9_PlaylistManager");
	}
	
	/**
	 * The max age is set to 0, which loadPlaylist treats as no age limit, so the file is read
	 * however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, 
				context, Audioplayer_1583058259_f9310399a9_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Static so it outlives the service instance; expand and save read it, and the loaded and
	 * expanded broadcasts write it.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	/**
	 * Returns the status value saved in the preferences file.
	 * 
	 * @return the status set in the preferences file; if no status was found an UNKNOWN is 
	 * 		returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A missing file or key gives UNKNOWN; a stored string that is not a PlaylistStatus name
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences status = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (status != null && status.contains(STATUS_KEY)) {
        	res = PlaylistStatus.valueOf(status.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return res;
	}
	
	/**
	 * Sets the status value.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is what the broadcasts read; the preference copy lets the static query methods
		// see the status without a service instance.
		this.status = status;
		saveStatusPref(STATUS_KEY, status);
	}
	
	/**
	 * Saves the status to the preferences file.
	 */
	private void saveStatusPref(String statusKey, PlaylistStatus status) {
        SharedPreferences statusPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (statusPref != null) {
	        SharedPreferences.Editor editor = statusPref.edit();
	        if (editor != null) {
	            editor.putString(statusKey, status.name());
	            // commit() writes synchronously, so the status is on disk before the next step
	            // runs or broadcasts.
	            editor.commit();
	        }
		}
	}
	
	static boolean isLoading(ContextWrapper cw) {
		boolean res = false;
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as both loading and saving, since an expand can end with a save.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			res = true;
		}
		return res;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		boolean res = false;
		PlaylistStatus status = readStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			res = true;
		}
		return res;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Let any ongoing saves complete but cancel anything else.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled even when status is SAVING.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is saved first so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist p;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillis);
					// Checked after the read because a cancel can arrive mid-load through
					// onStartCommand; the expander is checked as well, in case a cancel hit an
					// earlier expand.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p == null) {
						broadcastPlaylistNotLoaded(filename);
					} else {
						broadcastPlaylistLoaded(filename, p);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p;
				// Reads the static once, so the rest of the expand works on one playlist even if
				// setLoadedPlaylist is called meanwhile.
				final Playlist toExpand = loadedPlaylist;
				String id = null;
				if (toExpand != null) {
					id = toExpand.id;
					// 0 is the default when an extra is absent and names no resource, so
					// getStringArray throws Resources.NotFoundException for it; callers must pass
					// all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = 
						!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point ends the request here, with no
					// expand and no save.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						p = null;
						return;
					} else {
						p = null;
						if (toExpand != null) {
							Resources res = getResources();
							if (res != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								// Kept in the field so onDestroy and onStartCommand can cancel it
								// while items are added.
								expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
								if (expander != null) {
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									// The expanded playlist keeps the description, author, source and
									// version of the loaded one.
									expander.description = toExpand.description;
									expander.author = toExpand.author;
									expander.source = toExpand.source;
									expander.version = toExpand.version;
									p = expander.addItems(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked before p, so a cancel wins even when build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The broadcast below then replaces loadedPlaylist with p.
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							broadcastPlaylistExpanded(p);
						}
						// Runs after the broadcast; savePlaylist moves the status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// With no loaded playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				final Playlist toSave = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(toSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns the parsed playlist only when the file opened without error, was not cancelled and
	 * is fresh enough; any other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
	    Playlist result = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
	    	try {
	    		// The time is taken before opening, so the open itself does not add to the age.
	    		final long nowMillis = System.currentTimeMillis();
		    	fileTask.open(this, filename);
		    	
		    	if (!fileTask.hasError() && !fileTask.isCancelled()) {
			    	// With the one-day default, a file modified 2 hours ago has an age of
			    	// 7,200,000 ms, within 86,400,000, and is read; a future lastModified gives a
			    	// negative age and counts as stale.
			    	final long playlistAgeMillis = nowMillis - fileTask.lastModified;
			    	if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && 
			    							playlistAgeMillis <= maxAgeMillis)) {
				    	result = fileTask.read(this);
				    	setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for a
						// cancel.
						AudioService.onPlaylistLoaded(result);
			    	} else {
			    		setStatus(PlaylistStatus.STALE);
			    	}
		    	} else if (fileTask.hasError()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
	    	} catch(FileNotFoundException fnfe) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ioe) {
	    		ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
	    }
	    return result;
	}

	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
    		// Kept in fileTask; onDestroy does not cancel it while the status is SAVING.
    		fileTask = new Playlist.PlaylistLoader(toSave);
			try {
				if (fileTask != null) {
					fileTask.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getLoadedPlaylist see the new playlist.
		loadedPlaylist = p;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = p;
		intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status names the failure, for example CANCELLED_EXPANDING versus ERROR_EXPANDING;
		// filename and id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so a cancel reaches work already
			// running on the worker thread and does not wait behind it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// super still queues the cancel intent afterwards, and onHandleIntent does nothing
				// with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
