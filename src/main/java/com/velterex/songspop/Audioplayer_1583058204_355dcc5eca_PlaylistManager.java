/*
 * Loads, expands and saves playlists on the IntentService worker thread. A load reads a file
 * through Playlist.PlaylistLoader and accepts it only if it is young enough, an expand rebuilds
 * the current playlist from string-array resources, and a save writes the current playlist to a
 * file. Each step records a PlaylistStatus in a volatile field and in private SharedPreferences,
 * which the static helpers read. Outcomes go out as local broadcasts. A loaded or expanded
 * playlist becomes the static current playlist that later expand and save intents use, so a load
 * must come first. Cancel intents are handled at once in onStartCommand.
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

public class Audioplayer_1583058204_355dcc5eca_PlaylistManager extends IntentService {
    private final static String KEY_STATUS = "STATUS";

    /**
     * SharedPreferences file that holds the last status under KEY_STATUS. setStatus writes to it
     * and getStatus reads it from any ContextWrapper.
     */
    private final static String PREFS_NAME = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager";
    private final static String PREFIX = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.";

    private final static String ACTION_LOAD = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.action.CANCEL";

    private final static String BROADCAST_ACTION_ERROR = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.broadcast.ERROR";
    private final static String BROADCAST_ACTION_PLAYLIST_SAVED = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ACTION_PLAYLIST_LOADED = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.exampledev.songspop.Audioplayer_1583058204_355dcc5eca.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private final static String EXTRA_FILENAME = "com.exampledev.songspop.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.songspop.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.exampledev.songspop.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.exampledev.songspop.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.songspop.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.songspop.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.songspop.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "com.exampledev.songspop.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "com.exampledev.songspop.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. It is
     * always set together with the persisted copy through setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. It is replaced only by a successful load
     * or expand broadcast, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    

    public Audioplayer_1583058204_355dcc5eca_PlaylistManager() {
        super("Audioplayer_1583058204_355dcc5eca_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, a playlist older than 86400000 ms (24 hours) is
                // rejected. createLoadIntent passes 0, which accepts any age.
                final long maxPlaylistAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                }
                else {
                	final Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMs);
                	// Cancellation can come from the cancel intent flag, the loader or the
                	// expander. Any of them discards the loaded result and reports
                	// CANCELLED_LOADING instead.
                	if (!cancelled && ((null == loader) || !loader.isCancelled()) && ((null == expander) || !expander.isCancelled())) {
	                	if (null != loadedPlaylist) {
	                		broadcastPlaylistLoaded(loadedPlaylist, filename);
	                	}
	                	else {
	                		// A null result here means loadPlaylist left STALE, NOT_FOUND or
	                		// ERROR_LOADING in status. That value travels in the broadcast's
	                		// status extra.
	                		broadcastPlaylistNotLoaded(filename);
	                	}
                	}
                	else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlistToExpand = getCurrentPlaylist();
            	if (null != playlistToExpand) {
            		final String playlistId = playlistToExpand.id;
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			final String filenameForExpandedPlaylist = intent.getStringExtra(EXTRA_FILENAME);
            		// "".equals(null) is false, so a missing filename still passes this test.
            		// savePlaylist then rejects it with ERROR_SAVING.
            		final boolean savePlaylistAfterExpanding = (!"".equals(filenameForExpandedPlaylist) &&
            					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	final Playlist expandedPlaylist;
	            	// A cancel received before expansion starts ends the intent here, with no
	            	// expansion and no save.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistToExpand.id);
	            		expandedPlaylist = null;
	            		return;
	            	}
	            	else {
	            		expandedPlaylist = (null != playlistToExpand) ? expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
	            	}
	            	// A cancelled expander takes precedence over any playlist it returned, so a
	            	// partial result is never published or saved.
	            	if ((null != expander) && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
                    }
	            	else if (null != expandedPlaylist) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService is told first. broadcastPlaylistExpanded then replaces the
	            		// current playlist, and only after that is the expanded playlist saved.
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		broadcastPlaylistExpanded(expandedPlaylist);
	            		if (savePlaylistAfterExpanding) {
	            			savePlaylist(expandedPlaylist, filenameForExpandedPlaylist);
	            		}
	        		}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
	            	}
	            }
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	/*
            	 * do nothing; cancelling is handled in the onStartCommand()
            	 */
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still busy with an
		// earlier intent. The cancel intent is still queued by super.onStartCommand, where
		// onHandleIntent ignores it.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
    	// a running save is left to finish
    	if (status != PlaylistStatus.SAVING) {
			// Only a loader that has not yet finished is marked cancelled, and only when no save
			// is in progress.
			if ((null != loader) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				final long timeNow = System.currentTimeMillis();
				loader.open(this, filename);
	    		if (!loader.isCancelled() && !loader.hasError()) {
	    			// Example: with now at 10,000 and lastModified at 4,000 the age is 6,000. A
	    			// max age of 5,000 gives STALE. A negative age, meaning a file stamped in the
	    			// future, is accepted only when the max age is zero or less.
	    			long playlistAgeMs = (timeNow - loader.lastModified);
	    			// a max age of zero or less accepts a playlist of any age
	    			if ((maxPlaylistAgeMs <= 0) || ((playlistAgeMs >= 0) && (playlistAgeMs <= maxPlaylistAgeMs))) {
		    			// The playlist is read only after the age check passes, so a stale file is
		    			// opened but never parsed. FRESH is set before AudioService is notified.
		    			playlist = loader.read(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
	    			}
	    			else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		}
	    		else if (loader.hasError()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
    		}
    		catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
    }

    /**
     * Builds a new playlist from four string-array resources, keeping the source's id, name,
     * description, author, source and version. An id left at 0 makes getStringArray throw
     * Resources.NotFoundException, which is not caught here.
     */
    private Playlist expandPlaylist(Playlist playlistToExpand, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
    	Playlist playlist = null;
    	if (null != playlistToExpand) {
	    	final Resources resources = getResources();
			if (null != resources) {
		    	expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
		    	if (null != expander) {
					final String[] files = resources.getStringArray(filesResId);
					final String[] titles = resources.getStringArray(titlesResId);
					final String[] descriptions = resources.getStringArray(descriptionsResId);			
					final String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.description = playlistToExpand.description;
					expander.author = playlistToExpand.author;
					expander.source = playlistToExpand.source;
					expander.version = playlistToExpand.version;
					playlist = expander.addItems(files, titles, descriptions, trackTypes).build();
	    		}
			}
    	}
		return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	if ((null != playlist) && (null != filename) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The loader field is replaced by one wrapping the playlist, so a cancel or onDestroy
    		// during the save acts on this save loader.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (null != loader) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				broadcastPlaylistSaved(filename);
    				// Returning here skips the shared failure tail. Every other path, including
    				// invalid arguments and an IOException, ends in ERROR_SAVING plus an error
    				// broadcast.
    				return;
    			}
    			catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	// The in-memory and persisted copies are updated together so that getStatus in other
    	// components matches what this service broadcasts.
    	saveStatus(KEY_STATUS, newStatus);
	}

    private void saveStatus(String key, PlaylistStatus newStatus) {
    	final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (null != sharedPrefs) {
        	final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
        	if (null != sharedPrefsEditor) {
		    	sharedPrefsEditor.putString(key, newStatus.name());
		    	// commit writes synchronously, so the new status is stored before setStatus
		    	// returns and before any broadcast that follows it.
		    	sharedPrefsEditor.commit();
        	}
    	}
	}

    private void broadcastError(String filename) {
    	broadcastError(filename, null);
	}

    /**
     * Carries the current status name, so setStatus must run before this is called. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
    	if (null != filename) {
        	i.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
    	broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistLoaded(final Playlist loadedPlaylist, String filename) {
        if (null != loadedPlaylist) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast is sent, so receivers that
            // call getCurrentPlaylist see the new one.
            currentPlaylist = loadedPlaylist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        	broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if (null != expandedPlaylist) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are
            // notified.
            currentPlaylist = expandedPlaylist;
            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        	broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (!(null == sharedPrefs)) {
	    	if (sharedPrefs.contains(KEY_STATUS)) {
	    		status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	    	}
    	}
		return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }
    
    /**
     * These checks read the persisted status rather than the service field, so callers need no
     * reference to a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1583058204_355dcc5eca_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
}
