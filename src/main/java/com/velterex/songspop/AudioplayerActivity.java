/*
 * Runs the player screen. onCreate builds a two-column track grid, starts and binds
 * AudioCacheService, registers for playlist broadcasts, and asks AudioplayerPlaylistManager to
 * load the saved playlist. A NOT_LOADED reply makes the activity build and expand a playlist from
 * resource arrays and save it. Any other reply refills the track list from the manager's current
 * playlist. Selecting a track works only after the cache connection has created the TrackLoader. A
 * track that has a path is sent to AudioService and has its info read by TrackInfoTask. The
 * package-private details fields feed showMediaViews and the details dialog.
 */
package com.velterex.songspop;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid, the current track's title and artist, and
 * Previous and Next buttons. A tapped track is fetched into the audio cache, played, and its
 * details are shown in a dialog.
 */
public class AudioplayerActivity extends Activity {
    /**
     * This name is handed to the cache service through setCurrentFile once connected.
     */
    static final String CACHE_FILE_NAME = "audio_cache.json";
    /**
     * The same file is both loaded at start and written after the first-run expansion.
     */
    static final String PLAYLIST_FILE_NAME = "playlist.json";
    /**
     * The id given to the playlist built on the first run.
     */
    static final String PLAYLIST_ID = "bundled";

    /**
     * The last track error TrackLoader reported, shown when a track has no file.
     */
    String lastError;
    /**
     * Read by showMediaViews (title and artist) and by onPrepareDialog for dialog 2's text views.
     */
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsNote;
    String detailsDescription;
    /**
     * True while the details dialog (2) is open.
     */
    boolean detailsVisible;

    /**
     * Null until the cache service connects, and null again after it disconnects.
     */
    private AudioCacheManager audioCache;
    /**
     * Created only in onServiceConnected, so selectTrack ignores every selection made before the
     * service connects.
     */
    private TrackLoader trackLoader;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * -1 means no track is selected, and then both buttons are disabled.
     */
    private int currentIndex = -1;
    private TextView mediaTitle;
    private TextView mediaArtist;
    private Button previousButton;
    private Button nextButton;
    private RecyclerView.Adapter<TrackHolder> adapter;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked because the binder's type argument is erased at runtime.
            audioCache = ((LocalBinder<AudioCacheManager>) binder).getService();
            // The current file is set before the TrackLoader is built on this manager.
            audioCache.setCurrentFile(CACHE_FILE_NAME);
            trackLoader = new TrackLoader(AudioplayerActivity.this, audioCache);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // The first run: build the playlist from the bundled tracks and save it.
                AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                    PLAYLIST_ID, getString(R.string.app_name)).build());
                // The null data URI plus an explicit component targets AudioplayerPlaylistManager
                // directly.
                Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null,
                    AudioplayerActivity.this, AudioplayerPlaylistManager.class);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE_NAME);
                // Saving the expanded playlist lets a later launch get LOADED instead of
                // NOT_LOADED.
                expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                // Both LOADED and EXPANDED arrive here, and either way the list is rebuilt from
                // the manager's static current playlist.
                Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
                tracks.clear();
                if (playlist != null) tracks.addAll(playlist.items);
                // The whole grid is redrawn, since the list was replaced rather than edited.
                adapter.notifyDataSetChanged();
                // currentIndex may now be out of range for the new list, so the button states are
                // recomputed.
                enablePreviousNextButtons();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        mediaTitle = (TextView) findViewById(R.id.media_title);
        mediaArtist = (TextView) findViewById(R.id.media_artist);
        previousButton = (Button) findViewById(R.id.previous_button);
        nextButton = (Button) findViewById(R.id.next_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTrack(currentIndex - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTrack(currentIndex + 1);
            }
        });
        adapter = new RecyclerView.Adapter<TrackHolder>() {
            @Override
            public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false));
            }

            @Override
            public void onBindViewHolder(TrackHolder holder, int position) {
                holder.title.setText(tracks.get(position).title);
            }

            @Override
            public int getItemCount() {
                return tracks.size();
            }
        };
        RecyclerView grid = (RecyclerView) findViewById(R.id.track_grid);
        // The grid shows two columns.
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        // The title and artist stay hidden until a track's info arrives.
        clearViews();
        enablePreviousNextButtons();

        // Starting as well as binding keeps the service running after unbindService, until it is
        // stopped.
        Intent start = new Intent(this, AudioCacheService.class);
        start.setAction("com.example.songspop.AudioCache.action.START");
        startService(start);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // Broadcasts that add CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the reply cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancels any track load still running before the cache connection is dropped.
        if (trackLoader != null) trackLoader.cancel();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Makes the track at index current and loads it; an index outside the list is ignored.
     */
    void selectTrack(int index) {
        // getAdapterPosition can return RecyclerView.NO_POSITION, which is -1, and the index < 0
        // check rejects it.
        if (index < 0 || index >= tracks.size() || trackLoader == null) return;
        currentIndex = index;
        AudioItem item = tracks.get(index);
        clearViews();
        removeDialog(2); // a shown dialog is prepared anew only once created again
        // Dialog 3 is the indeterminate "loading track" progress dialog.
        showDialog(3);
        trackLoader.load(item, new TrackResultListener(this, item));
    }

    /**
     * With a file, plays it and reads its track info off the main thread; without one, shows
     * lastError and the item's own details.
     */
    void onTrackLoaded(final AudioItem item, TrackResult result) {
        // A null path means no playable file was produced for the item.
        if (result.path == null) {
            Toast.makeText(this, lastError, Toast.LENGTH_LONG).show();
            // The details runnable runs at once on the calling thread rather than being posted.
            new ShowDetailsRunnable(this, item).run();
            return;
        }
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        play.putExtra(AudioService.EXTRA_PATH, result.path);
        // AudioService stops whatever is playing before it plays this path.
        startService(play);
        // The file is read off the main thread, and the result returns through onPostExecute.
        new TrackInfoTask(this, item).execute(result.path);
    }

    void clearViews() {
        mediaTitle.setText("");
        mediaArtist.setText("");
        // INVISIBLE, unlike GONE, keeps the views' space in the layout so the screen does not
        // shift.
        mediaTitle.setVisibility(View.INVISIBLE);
        mediaArtist.setVisibility(View.INVISIBLE);
    }

    void showMediaViews() {
        mediaTitle.setText(detailsTitle);
        mediaArtist.setText(detailsArtist);
        mediaTitle.setVisibility(View.VISIBLE);
        mediaArtist.setVisibility(View.VISIBLE);
    }

    void enablePreviousNextButtons() {
        // With 3 tracks: at index -1 both buttons are disabled, at index 0 only Next is enabled,
        // and at index 2 only Previous is enabled.
        previousButton.setEnabled(currentIndex > 0 && currentIndex < tracks.size());
        nextButton.setEnabled(currentIndex >= 0 && currentIndex + 1 < tracks.size());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            Dialog details = new Dialog(this);
            details.setContentView(R.layout.dialog_details);
            details.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Closing the details dialog in any way clears the visibility flag.
                    detailsVisible = false;
                }
            });
            return details;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2's six text views are filled from the details fields each time it is prepared.
        if (id == 2) {
            ((TextView) dialog.findViewById(R.id.details_title)).setText(detailsTitle);
            ((TextView) dialog.findViewById(R.id.details_artist)).setText(detailsArtist);
            ((TextView) dialog.findViewById(R.id.details_album)).setText(detailsAlbum);
            ((TextView) dialog.findViewById(R.id.details_year)).setText(detailsYear);
            ((TextView) dialog.findViewById(R.id.details_note)).setText(detailsNote);
            ((TextView) dialog.findViewById(R.id.details_description)).setText(detailsDescription);
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_title);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The adapter position is read at click time, so it follows later changes to
                    // the list.
                    selectTrack(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Reads the track info in the background and hands it on on the main thread.
     */
    private static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        /**
         * Holds the activity strongly until the task finishes.
         */
        private final AudioplayerActivity activity;
        private final AudioItem item;
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground. It separates a read failure from a null info.
         */
        private boolean failed;

        TrackInfoTask(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            try {
                // Only the first path passed to execute is read.
                return TrackInfo.read(paths[0]);
            } catch (IOException e) {
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // On failure the failed runnable runs; otherwise the callback receives the info, which
            // may be null if read returned null.
            if (failed) {
                new TrackInfoFailedRunnable(activity).run();
            } else {
                new TrackInfoDetailsCallback(activity, item).onTrackInfo(info);
            }
        }
    }
}
