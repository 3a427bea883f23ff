package com.ralrotra.gendaphool.fauz;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service: plays the track file it is started with, by the settings of the playlist
 * that the playlist managers last loaded or expanded.
 */
public class AudioService extends Service {

    /**
     * Static and volatile because the playlist managers set it from their own threads and play()
     * reads it later.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Given the playlist as it was before expansion: expanding adds tracks but keeps its settings,
     * which are what playback goes by.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a missing intent, starts nothing.
        if (intent != null && "com.ralrotra.gendaphool.fauz.AudioService.action.PLAY".equals(intent.getAction())) {
            play(intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.PATH"));
        }
        // Not restarted after the system kills it, so no track resumes by itself.
        return START_NOT_STICKY;
    }

    private void play(String path) {
        // The previous player is released first, so only one track plays at a time.
        release();
        final Playlist current = playlist;
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // Loops only when a playlist is known and its repeat setting is on.
            player.setLooping(current != null && current.repeat);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure nothing is left playing and the service ends.
            release();
            stopSelf();
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
