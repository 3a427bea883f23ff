package com.ralrotra.gendaphool.fauz;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file in private
 * storage, and answers SAVED, CANCELLED when it was stopped first, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, so they show
     * that they are at work, in the channel that it made.
     */
    static void startInForeground(Service service) {
        // The saver and the updater share one notification id, so they show in a single
        // notification. The "audio_cache" channel must exist before this runs.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, as a service started in the foreground
        // must do soon after starting.
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
        // Null when nothing is registered under this file name, which gives ERROR.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String answer = "com.ralrotra.gendaphool.fauz.AudioCacheSaver.broadcast.ERROR";
        // A stop is checked before writing, so a cancelled save leaves the file as it was.
        if (stopped) {
            answer = "com.ralrotra.gendaphool.fauz.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                answer = "com.ralrotra.gendaphool.fauz.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent whatever the outcome, so the requester always gets one answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME", filename));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
