package com.ralrotra.gendaphool.fauz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of private storage back into a map and registers it under that
 * name for AudioCacheService. Answers LOADED, FILE_NOT_FOUND, CANCELLED when it was stopped
 * first, or ERROR, with FILENAME and MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
        // Stays ERROR for any IOException other than a missing file.
        String answer = "com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.ERROR";
        try {
            // A fresh map with no delete listener. Past the default capacity, loading evicts the
            // oldest entries and deletes their files.
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, filename);
            // Checked after the load, so a stopped service never registers the map it read.
            if (stopped) {
                answer = "com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                answer = "com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            answer = "com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent whatever the outcome, so the requester always gets one answer. It is a local
        // broadcast, seen only within the app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME", filename)
                .putExtra("com.ralrotra.gendaphool.fauz.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.ralrotra.gendaphool.fauz.extra.MERGE_AND_DELETE", false)));
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
