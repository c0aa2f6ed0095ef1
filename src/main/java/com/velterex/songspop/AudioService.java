/*
 * Plays local audio one file at a time in response to PLAY start commands. Each request first
 * releases whatever player exists. It then synchronously prepares the given path and starts it,
 * entering the foreground with an ongoing notification on the "audio_playback" channel.
 * Completion, a failed prepare, or destruction leaves no player, and any player that existed is
 * released and the service leaves the foreground. The notification title comes from a static
 * playlist that the playlist callbacks replace. The service cannot be bound.
 */
package com.velterex.songspop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one file at a time. A PLAY request replaces what plays; while it plays the service stays
 * in the foreground, its notification naming the playlist it plays from.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    public static final String ACTION_PLAY = "com.example.songspop.AudioService.action.PLAY";
    /**
     * This is the same extra name that AudioCacheUpdater reads its PATH from.
     */
    public static final String EXTRA_PATH = "com.example.songspop.extra.PATH";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The playlist the tracks come from, kept by the playlist service's callbacks.
     */
    private static volatile Playlist playlist;

    /**
     * Non-null only while a track is playing, which stopPlaying relies on to know whether to leave
     * the foreground.
     */
    private MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, and on those versions the channel must
        // exist before startForeground posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_playback",
                getString(R.string.playback_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        // After the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        // Stopping first means the old track ends even when the new path is null or fails to
        // prepare.
        stopPlaying();
        if (path == null) return;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare() blocks the calling thread, which is the main thread here, until the file
            // is ready.
            player.prepare();
        } catch (IOException e) {
            // On failure nothing plays and the service stays out of the foreground.
            player.release();
            return;
        }
        player.setOnCompletionListener(this);
        player.start();
        mediaPlayer = player;
        // The volatile field is read once, so the null check and the use see the same playlist.
        Playlist source = playlist;
        Notification notification = new NotificationCompat.Builder(this, "audio_playback")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(source != null ? source.name : getString(R.string.app_name))
            .setOngoing(true)
            .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // Passing true also removes the playback notification.
            stopForeground(true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        stopPlaying();
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes any bindService call fail to connect.
        return null;
    }
}
