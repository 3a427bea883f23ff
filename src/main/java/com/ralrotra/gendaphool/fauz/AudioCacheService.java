/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by URI, and starts helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) with intents. It listens
 * for their local broadcasts to update item status, track running downloads and emit its own
 * AudioCache broadcasts. The current map and its file name are held in instance fields, while a
 * static registry maps cache file names to maps across instances. onCreate must run first: it sets
 * up the broadcast manager, the notification channel and the four receivers, which onDestroy
 * unregisters before a final save of changed data. A foreground notification stays up while the
 * count of active downloads is above zero.
 */
package com.ralrotra.gendaphool.fauz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Fixed capacity argument passed as the first constructor argument of every AudioCacheMap this
     * service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the cache file whose map is current; empty until switchCacheFile sets it. It is the
     * fallback for SAVE_CACHE and LOAD_CACHE and is stamped as AUDIO_CACHE_FILENAME on download
     * intents, so receivers can tell whether a result belongs to the current file.
     */
    private String currentFilename = "";
    /**
     * Cache file the saver is working on; startSave drops a second request for the same name until
     * a saver broadcast for it resets this to "".
     */
    private String pendingSaveFilename;
    /**
     * Load waiting for a save to finish; the saver receiver starts it once the save reports any
     * outcome, and loadFile clears it when that file's load starts.
     */
    private String pendingLoadFilename = "";
    /**
     * Cache file the loader is reading for a plain load; loadFile skips a repeat request for it,
     * and the loader receiver resets it to "" on each outcome for that file.
     */
    private String loaderFilename;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads started by downloadItem and not yet finished; raised in
     * startForegroundNotification, lowered by the downloader and updater receivers, clamped at
     * zero, and zero means save if changed and leave the foreground.
     */
    private int activeDownloadCount;
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy, so null means not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set to the current time on every status change and after a load; isChangedSinceSave compares
     * it with lastSaveTime.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * Time the running save was started; copied into lastSaveTime only when that save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * Keys with a download started and not yet finished; reset to null instead of kept empty once
     * the last key is removed, so every reader checks for null.
     */
    private Set<String> downloadingFiles;
    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through it, so
     * none leaves the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static registry from cache file name to map, shared by all instances in the process and
     * created on first registration; startSave registers the map here because the saver intent
     * carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Notice that this static method is on the service, although it does not
    // operate on any instance.
    public static void registerCacheMap(String filename, AudioCacheMap map) {

        // An empty or null name is ignored; a null map removes the entry instead of storing it,
        // since ConcurrentHashMap rejects null values.
        if (filename == null || filename.length() <= 0)
            return;

        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or before anything was registered, so callers treat null as
     * no map for that file.
     */
    public static AudioCacheMap getCacheMap(String filename) {

        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }

        return null;
    }

    // Broadcasts the result of deletions made by the cache map.
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {

        // A successful delete becomes a DELETED broadcast with key and path; a failed one becomes
        // an ERROR broadcast carrying a localized message that names the path.
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));

        }
    };

    /**
     * Built when the instance is constructed; onCreate replaces it only when it is null or
     * AudioCacheMap.NULL_INSTANCE.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(),
            mapDeleteListener);

    /**
     * Stores true under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences, for example "notfound_a.cache", which mergeAndDelete reads to skip that file;
     * apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putBoolean("notfound_" + filename, true);
                e.apply();
            }
        }
    }

    // Starts the saver service for the given cache file unless that file is
    // already being saved.
    private void startSave(String filename, AudioCacheMap map) {

        if (filename == null || filename.length() <= 0)
            return;

        if (map == null)
            return;

        // A repeat request for a file already being saved is dropped; changes made meanwhile still
        // count, because lastSaveTime becomes the earlier saveStartTime.
        if (filename.equals(pendingSaveFilename))
            return;

        Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Registered before the saver starts, so the name resolves to this map by the time the
        // saver runs.
        registerCacheMap(filename, map);
        i.putExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME", filename);
        pendingSaveFilename = filename;
        // Taken before the saver starts, so any status change during the save is newer than the
        // recorded save time.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on Android O and later and plain startService
        // before that.
        ContextCompat.startForegroundService(AudioCacheService.this, i);
    }

    /**
     * Built once and reused; values set on it, such as the progress from a PROGRESS broadcast,
     * stay on the builder for later builds until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            // The channel id must match the channel that onCreate creates on Android O and later;
            // the notification is ongoing, alerts only once and shows no time.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(
                            getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call counts one more active download, then shows the notification under the same id
     * that PROGRESS updates, so repeated calls replace it rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {

        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the text after the last '/', trying '\\' only when there is no '/'. For example,
     * "/data/audio/song.mp3" gives "song.mp3", a path without separators comes back whole, and
     * null gives "".
     */
    private static String lastPathSegment(String path) {

        if (path == null)
            return "";

        int pos = path.lastIndexOf('/');
        if (pos < 0)
            pos = path.lastIndexOf('\\');
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }

        return path;
    }

    /**
     * The set is created on first use; adding a key that is already present changes nothing.
     */
    private void addDownloading(String filename) {

        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(filename);
    }

    // Returns a binder that gives access to this service.
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed before the receivers below, which register on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later: low importance, hidden on the lock screen,
        // with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(
                            R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a cache map if there is none yet.
        if (cacheMap == null || cacheMap == AudioCacheMap.NULL_INSTANCE) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),
                    mapDeleteListener);
        }
        // Attached so every status change in the map updates lastActivityTime and is broadcast.
        cacheMap.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            // Each filter lists the actions its receiver handles, and the receiver compares the
            // action again itself.
            IntentFilter filter = new IntentFilter("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.ERROR");
            // With the default category in the filter, intents carrying that category match as
            // well as intents with none.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralrotra.gendaphool.fauz.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ralrotra.gendaphool.fauz.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralrotra.gendaphool.fauz.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset on registration so no stale name blocks the first save.
                pendingSaveFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset on registration so no stale name blocks the first load.
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralrotra.gendaphool.fauz.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ralrotra.gendaphool.fauz.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralrotra.gendaphool.fauz.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Actions are matched by exact string, and an unknown action falls through to the return
        // with nothing done.
        String action = intent.getAction();

        if (action.equals("com.ralrotra.gendaphool.fauz.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.ralrotra.gendaphool.fauz.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
            // A missing file name falls back to the current file; if both are empty, startSave
            // ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.ralrotra.gendaphool.fauz.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change came after the
            // last completed save started.
            if (!onlyIfChanged || isChangedSinceSave())
                saveCache(filename);
        } else if (action.equals("com.ralrotra.gendaphool.fauz.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.ralrotra.gendaphool.fauz.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ralrotra.gendaphool.fauz.AudioCache.action.DOWNLOAD")) {
            // The download key is the source URI passed in FROM_URI.
            String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.ralrotra.gendaphool.fauz.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.ralrotra.gendaphool.fauz.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.ralrotra.gendaphool.fauz.extra.AUTOPLAY_INTENT");

            downloadItem(filename, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.ralrotra.gendaphool.fauz.AudioCache.action.DELETE")) {
            String filename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI");
            deleteItem(filename);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Request onRebind() for later bindings.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so no helper broadcast reaches this instance while it
        // is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, because startSave registers that map for the
        // saver.
        saveIfChanged();

        // Detach the listeners from the cache map
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to stop it
            // calling back into this destroyed instance; switchCacheFile and mergeAndDeleteFile
            // reattach them on reuse.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With no map, the public getters return their defaults and the setters do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    private boolean isChangedSinceSave() {

        // Strictly greater: a change stamped in the same millisecond as the save start counts as
        // saved. For example, a save started at 1000 and a change at 1500 leave it true after
        // SAVED.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Save the current cache map to the given file.
     */
    private void saveCache(final String filename) {

        startSave(filename, cacheMap);
    }

    private void saveIfChanged() {

        if (isChangedSinceSave()) {
            // An empty current file name makes startSave return without saving.
            saveCache(currentFilename);
        }
    }

    /**
     * Start the loader service for the given cache file.
     */
    final void loadFile(String filename) {

        if (filename == null || filename.length() <= 0)
            return;

        // A load already running for the same file is not started again.
        if (filename.equals(loaderFilename))
            return;

        Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        i.putExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME", filename);
        loaderFilename = filename;
        // Started as a plain service, unlike the saver, and its outcome comes back to
        // AudioCacheLoaderReceiver.
        startService(i);

        if (filename.equals(pendingLoadFilename))
            pendingLoadFilename = "";
    }

    /**
     * If no map is registered for the file yet, an empty map is created, registered and filled
     * asynchronously by the loader; with mergeExisting it first takes in the current entries. A
     * registered map is reused directly, with this service's listeners attached.
     */
    private void switchCacheFile(String filename, boolean mergeExisting) {

        // When the loader later reports LOADED for this file, this method runs again with merging;
        // if a different map is by then registered under the name, the current entries are merged
        // into it and it becomes current.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The previous map is kept only so its entries can be merged into the fresh empty map.
            final AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),
                    mapDeleteListener);
            if (mergeExisting && previous != null)
                cacheMap.merge(previous);
            cacheMap.statusListener = internalStatusListener;
            // Registered before the load starts, so the name resolves to this map while loading.
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {

            // Listeners are attached again because onDestroy of an earlier instance may have
            // cleared them on this registered map.
            map.deleteListener = mapDeleteListener;
            map.statusListener = internalStatusListener;
            if (mergeExisting && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }

        // Set in both branches, after the map swap.
        currentFilename = filename;

    }

    // Makes the cache map of the given file the current one, merging the
    // current entries into it, and deletes the file.
    private boolean mergeAndDeleteFile(String filename) {

        // Only another file than the current one with a registered map qualifies; anything else
        // returns false, and the loader receiver then sends no LOADED broadcast.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = mapDeleteListener;
                    map.statusListener = internalStatusListener;
                    if (map != cacheMap && cacheMap != null)
                        map.merge(cacheMap);
                    cacheMap = map;
                    // Registered under the current file name, which does not change, so later
                    // saves of the current file write the merged entries.
                    registerCacheMap(currentFilename, cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete runs asynchronously and its result is ignored.
                File file = getFileStreamPath(filename);
                String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                        @Override
                        public void onFinished(boolean success) {
                        }
                    }).execute(absolutePath);
                }

                // Marked not found so a later mergeAndDelete of the same name returns before
                // starting the loader.
                markNotFound(AudioCacheService.this, filename);
                // The merged file's name no longer resolves to any map.
                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);
                return true;
            }
        }

        return false;
    }

    /**
     * Like the three setters below, this does nothing once onDestroy has cleared the map.
     */
    public final void setItemInt(String filename, int value) {

        if (cacheMap != null)
            cacheMap.setItemInt(filename, value);
    }

    public final void setItemFlag(String filename, boolean value) {

        if (cacheMap != null)
            cacheMap.setItemFlag(filename, value);
    }

    /**
     * A status change reaches internalStatusListener through the map, which updates
     * lastActivityTime and broadcasts it.
     */
    public final void setItemStatus(String filename, CacheItem.Status status) {

        if (cacheMap != null)
            cacheMap.setItemStatus(filename, status);
    }

    public final void setItemStatusWithProgress(String filename, int progress,
                                          CacheItem.Status status) {

        if (cacheMap != null)
            cacheMap.setItemStatusWithProgress(filename, progress, status);
    }

    /**
     * Callback to handle changes made by the AudioCacheMap
     */
    private AudioCacheApi.StatusListener internalStatusListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(String filename,
                                    CacheItem.Status status) {
            // Any status change makes isChangedSinceSave true until a save started after it
            // completes.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as its enum constant name, and the item key goes under the FILE
            // extra.
            intent.putExtra("com.ralrotra.gendaphool.fauz.extra.STATUS", status.name());
            intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FILE",
                    filename);
            localBroadcastManager.sendBroadcast(intent);
            // Forwarded to statusCallback only when it is set.
            if (statusCallback != null)
                statusCallback.onStatusChanged(filename, status);
        }
    };

    private StatusListener statusCallback;

    /**
     * Acts only on results for the file in pendingSaveFilename, so a result for any other name is
     * ignored; each outcome clears the guard and starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralrotra.gendaphool.fauz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // Recording the time the save started makes isChangedSinceSave false until a
                    // status change comes after it, so one made while the saver ran still counts.
                    lastSaveTime = saveStartTime;
                    // Send save completed broadcast
                    broadcastSaved(filename);

                    // Cleared so the next save of any file can start.
                    pendingSaveFilename = "";

                    // Now check if there is a pending load operation
                    if (pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0) {

                        // A queued load runs only after the saver has reported.
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralrotra.gendaphool.fauz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // Send cancelled broadcast
                    broadcastCancelled(filename);

                    pendingSaveFilename = "";

                    // Now check if there is a pending load operation
                    if (pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0) {

                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.ralrotra.gendaphool.fauz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // Send error broadcast
                    broadcastError();
                    pendingSaveFilename = "";
                    // Now check if there is a pending load operation

                    if (pendingLoadFilename != null
                            && pendingLoadFilename.length() > 0) {

                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both plain loads started by loadFile and merge loads started by mergeAndDelete,
     * which the MERGE_AND_DELETE extra tells apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads never set loaderFilename, so this branch neither checks nor
                    // clears it.
                    if (intent.getBooleanExtra(
                            "com.ralrotra.gendaphool.fauz.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDeleteFile(filename)) {
                            // Send loaded broadcast
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load result counts only if its file is still current; a result
                        // for a file switched away from is dropped.
                        if (filename.equals(currentFilename)) {
                            // Merging folds entries set while loading into the loaded map before
                            // it becomes current.
                            switchCacheFile(filename, true);
                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";
                            // Send loaded broadcast
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent
                        .getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
                // A cancellation for any other file than the one loading is ignored.
                if (filename != null && filename.equals(loaderFilename)) {
                    // Send cancelled broadcast
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent
                        .getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");
                // For a merge load the file is marked not found so later merges skip it; for a
                // plain load an error is reported and the guard cleared, while the empty
                // registered map stays current.
                if (intent.getBooleanExtra(
                        "com.ralrotra.gendaphool.fauz.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loaderFilename)) {
                        // Send error broadcast
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.ralrotra.gendaphool.fauz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent
                        .getStringExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME");

                // Errors from merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra(
                        "com.ralrotra.gendaphool.fauz.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loaderFilename)) {
                        // Send error broadcast
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A result is handled when its AUDIO_CACHE_FILENAME equals the current file, or when the key
     * is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI");
                // Only status, tracking and a broadcast change here; the count was already raised
                // when downloadItem started the download.
                if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.isItemInCache(key))) {
                    String path = intent
                            .getStringExtra("com.ralrotra.gendaphool.fauz.extra.TO_PATH");

                    cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADING);
                    addDownloading(key);
                    broadcastDownloading(key, path);

                }
            } else if ("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.isItemInCache(key)) {
                        boolean decreaseCount = true;
                        String path = intent
                                .getStringExtra("com.ralrotra.gendaphool.fauz.extra.TO_PATH");
                        // The item flag is set to true here, the same flag deleteItem clears,
                        // before the status moves to DOWNLOADED.
                        cacheMap.setItemFlag(key, true);
                        cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent
                                .getBooleanExtra(
                                        "com.ralrotra.gendaphool.fauz.extra.AUTOPLAY",
                                        false)) {
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.ralrotra.gendaphool.fauz.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A pending intent that was cancelled meanwhile is ignored,
                                    // and autoplay is skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }

                        }
                        // The count is lowered for any current-file result, but for another file's
                        // download only when this instance tracks the key. For example,
                        // forCurrentFile false with the key absent from downloadingFiles leaves
                        // the count unchanged.
                        if (!forCurrentFile && !isDownloading(key))
                            decreaseCount = false;

                        Set<String> set = downloadingFiles;
                        if (set != null) {
                            set.remove(key);
                            if (set.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        if (decreaseCount) {
                            activeDownloadCount--;
                            // Clamping stops extra broadcasts from pushing the count below zero;
                            // at zero the map is saved if changed, and the foreground notification
                            // is removed.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // A download for another cache file is passed on to AudioCacheUpdater with all
                    // original extras plus file name, key and path, but only when all three are
                    // non-empty.
                    if (!forCurrentFile) {
                        // Notify any AudioCache instances that this download has completed
                        String path = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                        && path != null && !path.isEmpty()) {
                            Intent i = new Intent("com.ralrotra.gendaphool.fauz.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.ralrotra.gendaphool.fauz.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            i.putExtra("com.ralrotra.gendaphool.fauz.extra.KEY", key);
                            i.putExtra("com.ralrotra.gendaphool.fauz.extra.PATH", path);
                            // The updater's outcome comes back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);

                        }
                    }
                }
            } else if ("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrentFile || cacheMap.isItemInCache(key))) {
                    // Missing extras read as 0; both values go to setProgress as maximum and
                    // current. For example, 1,250,000 of 5,000,000 bytes fills a quarter of the
                    // bar.
                    long progress = intent.getLongExtra(
                            "com.ralrotra.gendaphool.fauz.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.ralrotra.gendaphool.fauz.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.TO_PATH");
                    String file = "";
                    if (path != null) {
                        file = lastPathSegment(path);
                    }

                    // Show the progress in absolute values.

                    Notification notification = getNotificationBuilder()
                            .setContentText(file).setProgress((int) total, (int) progress, false)
                            .build();
                    // Posting under the startForeground id replaces the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.isItemInCache(key)) {
                        // Besides the STATUS_CHANGE from the listener, no broadcast is sent for a
                        // cancelled download.
                        cacheMap.setItemStatus(key, CacheItem.Status.CANCELLED);
                        // The same tracking rule as DOWNLOADED decides whether the count is
                        // lowered.
                        if (forCurrentFile || isDownloading(key)) {
                            Set<String> set = downloadingFiles;
                            if (set != null) {
                                set.remove(key);
                                if (set.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (forCurrentFile || cacheMap.isItemInCache(key)) {
                        cacheMap.setItemStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when present; otherwise a generic
                        // error without a file is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isDownloading(key)) {
                            Set<String> set = downloadingFiles;
                            if (set != null) {
                                set.remove(key);
                                if (set.isEmpty()) {
                                    downloadingFiles = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Receives the outcome of the AudioCacheUpdater runs started for downloads that belong to
     * another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.ralrotra.gendaphool.fauz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.PATH");

                if (intent.getBooleanExtra("com.ralrotra.gendaphool.fauz.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralrotra.gendaphool.fauz.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                            // Ignored
                        }
                    }

                }

                // If the downloader receiver already untracked the key, only the DOWNLOADED
                // broadcast is sent, so the count is not lowered twice.
                if (isDownloading(key)) {
                    Set<String> set = downloadingFiles;
                    if (set != null) {
                        set.remove(key);
                        if (set.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }

                    broadcastDownloaded(key, path);
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

            } else if ("com.ralrotra.gendaphool.fauz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Keys this instance does not track are ignored, and a cancelled update sends no
                // broadcast.
                if (!isDownloading(key)) {
                    return;
                }

                Set<String> set = downloadingFiles;
                if (set != null) {
                    set.remove(key);
                    if (set.isEmpty()) {
                        downloadingFiles = null;
                    }
                }

                activeDownloadCount--;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.ralrotra.gendaphool.fauz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Keys this instance does not track are ignored, and an updater error sends no
                // broadcast.
                if (!isDownloading(key)) {
                    return;
                }

                Set<String> set = downloadingFiles;
                if (set != null) {
                    set.remove(key);
                    if (set.isEmpty()) {
                        downloadingFiles = null;
                    }
                }

                activeDownloadCount--;
                if (activeDownloadCount <= 0) {
                    activeDownloadCount = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }

    // //
    // Public API
    // //

    /**
     * Switch to the given cache file.<p>
     * <p>
     * If a current cache file is set, its cache map is saved first.<p>
     *
     * @param filename Name of the audio cache file.<p>
     */
    public final void setCurrentFile(String filename) {

        // The name must not be null. With no current file yet, the switch keeps the entries
        // collected so far; otherwise the current map is registered and saved, then the switch
        // starts without merging. For example, current "a" and a request for "b": the map is saved
        // as "a", then "b" is reused from the registry or loaded fresh.
        if (filename.length() <= 0)
            return;

        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }

            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCacheFile(filename, true);
                return;
            }

            registerCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }

        switchCacheFile(filename, false);
    }

    public final String getCacheDirectory() {
        // Returns "" once onDestroy has cleared the map.
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }

        return "";
    }

    /**
     * Merge a cache file into the current cache and delete the specified
     * file. <p>
     * <p>
     * Files that were marked as not found and the current file are skipped.<p>
     *
     * @param filename Name of an audio cache file.<p>
     */
    public final void mergeAndDelete(String filename) {

        // The name must not be null; an empty name returns at once.
        if (filename.length() <= 0)
            return;

        boolean found = true;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                   MODE_PRIVATE);
            if (prefs != null) {
                // Missing preferences or a missing key count as found.
                found = !prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (!found) {
            return;
        }

        if (filename.equals(currentFilename)) {
            return;
        }

        // loaderFilename is not touched, so a merge load neither blocks nor is blocked by a plain
        // load.
        Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        i.putExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME", filename);
        i.putExtra("com.ralrotra.gendaphool.fauz.extra.MERGE_AND_DELETE", true);
        startService(i);

    }

    /**
     * Download a file from the specified URI into the audio cache.<p>
     *
     * @param key The URI of the file to download.<p>
     */
    public final boolean download(String key) {

        // Downloads without overwrite and without autoplay.
        return downloadItem(key, false, false, null);
    }

    /**
     * Download a file from the specified URI into the audio cache.<p>
     * <p>
     * This method also adds the file to the audio cache. <p>
     *
     * @param key       The URI of the file to download.<p>
     * @param overwrite Download the file even if it exists already.<p>
     * @param autoplay  Start playback after the download is completed.<p>
     */
    public final boolean downloadItem(String key, boolean overwrite,
                                boolean autoplay, PendingIntent autoplayIntent) {

        // Checked first, so a tracked key returns true even after onDestroy has cleared the map.
        if (isDownloading(key))
            return true;

        if (cacheMap == null)
            return false;

        if (key == null || key.length() <= 0)
            return false;

        // Without overwrite, an available item whose file still exists is set READY and reported
        // ALREADY_IN_CACHE; if its file is gone, it is downloaded again.
        if (!overwrite) {
            if (cacheMap.isItemAvailable(key)) {
                String filename = cacheMap.getItemPath(key);
                File file = new File(filename);
                if (file.exists()) {
                    // The file is already cached: mark it ready and report it.
                    cacheMap.setItemStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filename);
                    return true;
                }
            }
        }


        // Without a connection the item keeps its old status and is not tracked as downloading.
        if (NetworkUtils.isConnected()) {

            // QUEUED is set before the downloader starts, so cancelDownload accepts the item at
            // once.
            cacheMap.setItemStatus(key, CacheItem.Status.QUEUED);

            // The download can't proceed until the AudioFolder exists.
            File folder = new File(cacheMap.getCacheDirectory());
            folder.mkdirs();

            // Get a temporary file name and register it in the audio map,
            // then start the downloader service
            String tempfilename = cacheMap.createTempPath(key);

            cacheMap.setItemPath(key, tempfilename);

            Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
            i.putExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI", key);
            i.putExtra("com.ralrotra.gendaphool.fauz.extra.TO_PATH", cacheMap.getItemPath(key));
            i.putExtra("com.ralrotra.gendaphool.fauz.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.ralrotra.gendaphool.fauz.extra.AUTOPLAY", autoplay);
            // Receivers later compare this name with currentFilename, so if the current file
            // changes meanwhile the result counts as another file's.
            i.putExtra("com.ralrotra.gendaphool.fauz.extra.AUDIO_CACHE_FILENAME", currentFilename);
            i.putExtra("com.ralrotra.gendaphool.fauz.extra.TIMESTAMP", System.currentTimeMillis());

            if (autoplayIntent != null) {
                i.putExtra("com.ralrotra.gendaphool.fauz.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The overwrite argument only governs the cache check above; the downloader always
            // gets false.
            i.putExtra("com.ralrotra.gendaphool.fauz.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            i.putStringArrayListExtra(
                    "com.ralrotra.gendaphool.fauz.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
            // The foreground notification is started and activeDownloadCount is raised only for a
            // download that goes ahead, since only its broadcasts lower the count again.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(i);

            // Tracked right after starting; the DOWNLOADING broadcast adds the key again without
            // effect.
            addDownloading(key);

            return true;
        }

        // Returned when offline; the item status stays as it was.
        return false;
    }

    /**
     * Check whether a key is currently being downloaded.<p>
     *
     * @param key The URI to be downloaded<p>
     * @return true if the file is currently downloading or in the download queue,
     * false otherwise
     */
    final boolean isDownloading(String key) {

        // The field is read once, since the receivers may set it to null.
        Set<String> set = downloadingFiles;
        return (set != null) && (key != null) && set.contains(key);

    }

    /**
     * Cancel a download<p>
     * <p>
     * It is not an error to call this method for a URI that is not in the download
     * queue
     *
     * @param key The URI to be downloaded<p>
     */
    public final void cancelDownload(String key) {
        if (cacheMap == null)
            return;


        if (key == null || key.length() <= 0)
            return;

        CacheItem.Status status = cacheMap.getItemStatus(key);
        // Only QUEUED or DOWNLOADING items can be cancelled; all other statuses return silently.
        if (!(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING))
            return;

        Intent i = new Intent("com.ralrotra.gendaphool.fauz.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        i.putExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI", key);
        i.putExtra("com.ralrotra.gendaphool.fauz.extra.TIMESTAMP", System.currentTimeMillis());
        i.putExtra("com.ralrotra.gendaphool.fauz.extra.AUDIO_CACHE_FILENAME",
                currentFilename);

        // Status, tracking and the count change only when the CANCELLED broadcast arrives.
        startService(i);
    }
    /**
     * Delete a downloaded file.<p>
     * <p>
     * Calls broadcastErrorMessage to signal a failed deletion to
     * listeners of the AudioCache service.<p>
     *
     * @param key The URI of the request.<p>
     */
    public final boolean deleteItem(final String key) {

        if (cacheMap == null)
            return false;

        if (key == null || key.length() <= 0)
            return false;

        // Returns false without deleting when NetworkUtils reports no connection.
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        // True means the item was available, not that the file is gone; the delete may still be
        // running or may fail.
        if (cacheMap.isItemAvailable(key)) {
            final String filename = cacheMap.getItemPath(key);
            if (filename != null && filename.length() > 0) {
                File file = new File(filename);
                // An existing file is deleted asynchronously: on success the flag is cleared, the
                // status set to READY and DELETED broadcast, and on failure an error message names
                // the path.
                if (file.exists()) {
                    DeleteFileTask task = new DeleteFileTask(
                            new DeleteFileTask.DeleteFileCallback() {
                                @Override
                                public void onFinished(boolean success) {

                                    if (success) {

                                        // Unmark the file as available, then set it to READY

                                        cacheMap.setItemFlag(key, false);

                                        cacheMap.setItemStatus(key, CacheItem.Status.READY);

                                        broadcastDeleted(key, filename);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            }
                    );

                    task.execute(filename);
                } else {
                    // The file is already gone

                    // Unmark the file as available
                    cacheMap.setItemFlag(key, false);

                    // When the file is already missing, only flag and status are reset and no
                    // DELETED broadcast is sent.
                    cacheMap.setItemStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Get a cache map item<p>
     * <p>
     *
     * @param key The request URI.<p>
     */
    public final CacheItem getItem(String key) {

        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }

        // CacheItem.empty() is returned once onDestroy has cleared the map.
        return CacheItem.empty();
    }

    /**
     * Check whether the path has been registered in the cache map<p>
     *
     * @param key The request URI<p>
     */
    public final boolean isItemInCache(String key) {

        if (cacheMap != null) {
            return cacheMap.isItemInCache(key);
        }

        return false;
    }

    /**
     * Check whether the path has been registered in the cachemap as having been
     * downloaded.
     *
     * @param key The request URI<p>
     */
    public final boolean isItemAvailable(String key) {

        if (cacheMap != null) {
            return cacheMap.isItemAvailable(key);
        }

        return false;
    }

    /**
     * Get the path according to the AudioCacheMap.<p>
     *
     * @param key The request URI<p>
     */
    public final String getItemPath(String key) {

        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        }

        return "";
    }

    /**
     * Get the file according to the AudioCacheMap.<p>
     *
     * @param key The request URI<p>
     */
    public final String getItemFile(String key) {

        if (cacheMap != null) {
            return cacheMap.getItemFile(key);
        }

        return "";
    }

    /**
     * Broadcasts that a cached file has been deleted.<p>
     */
    final void broadcastDeleted(String key, String path) {
        // Like every broadcast below, this is sent only in the app process and carries the default
        // category that the listening filters expect.
        Intent intent = new Intent();
        intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI", key);
        intent.putExtra(
                "com.ralrotra.gendaphool.fauz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished download by the downloader receiver, and by the updater receiver for
     * other cache files.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI", key);
        intent.putExtra(
                "com.ralrotra.gendaphool.fauz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI", key);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI", key);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the cache map has been loaded.<p>
     *
     * @param filename the name of the loaded cache file.<p>
     */
    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME",
                filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the cache map has been saved.<p>
     *
     * @param filename the name of the saved cache file.<p>
     */
    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME",
                filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that loading or saving the audio cache has been cancelled.<p>
     *
     * @param filename the name of the cancelled cache file.<p>
     */
    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FILENAME",
                filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error without a message.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is set to "" so listeners reading it get an empty string rather than nothing.
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with a message for the given key.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.ERROR_MESSAGE",
                errorMessage);
        // The key goes under FILE, the same extra STATUS_CHANGE uses for the item.
        intent.putExtra("com.ralrotra.gendaphool.fauz.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }
}
