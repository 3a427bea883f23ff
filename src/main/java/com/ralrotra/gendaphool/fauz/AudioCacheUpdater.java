package com.ralrotra.gendaphool.fauz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: a download finished for the cache file AUDIO_CACHE_FILENAME while another file
 * was current, so KEY is marked downloaded at PATH in that file's map (its registered one, else
 * the file's) and the file is saved. Answers SAVED, CANCELLED when it was stopped first, or ERROR,
 * with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.KEY");
        String answer = "com.ralrotra.gendaphool.fauz.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map is preferred, so the live cache and its status listener see the
            // change. Only failing that is the file read.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map made here has no listeners, so marking the download tells no one until
                // SAVED is broadcast.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // Never saved yet: the download is the file's first entry.
                }
            }
            // The path goes in before the flag and status, so the entry already names its file
            // when it turns DOWNLOADED.
            map.setItemPath(key, intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.PATH"));
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // Checked only after the map has changed: a registered map keeps the change even when
            // the save is cancelled.
            if (stopped) {
                answer = "com.ralrotra.gendaphool.fauz.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                map.save(this, filename);
                answer = "com.ralrotra.gendaphool.fauz.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            // A failed load or save leaves the answer at ERROR.
            e.printStackTrace();
        }
        // Every extra of the request goes back, so receivers get KEY, PATH and
        // AUDIO_CACHE_FILENAME with the answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
