/*
 * Robolectric tests drive AudioCacheService through start intents and through the service object
 * its binder returns. They run against a local HttpServer that holds a 40000-byte audio track and
 * an HTML page whose path also ends in .mp3. Robolectric records started services without running
 * them, so tests that need FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater
 * run them with runStarted. They then wait by polling waitFor, or by await on broadcasts gathered
 * with listen. AudioCacheMap is also used on its own for saving, loading and eviction past its
 * capacity.
 */
package com.ralrotra.gendaphool.fauz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.ralrotra.gendaphool.fauz.Host.await;
import static com.ralrotra.gendaphool.fauz.Host.listen;
import static com.ralrotra.gendaphool.fauz.Host.runStarted;
import static com.ralrotra.gendaphool.fauz.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These prefixes match the names FileDownloader uses, so the extras of its answers are read as
     * EXTRA plus the name.
     */
    private static final String EXTRA = "com.ralrotra.gendaphool.fauz.extra.";
    private static final String ACTION = "com.ralrotra.gendaphool.fauz.AudioCache.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each service built is kept so that stop() can destroy it.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<ServiceController<AudioCacheService>>();
    private HttpServer server;
    private String track;
    private String page;

    @Before
    public void startServer() throws IOException {
        server = Host.serve();
        // 40000 zero bytes: the file length and the notification's progress maximum are checked
        // against this size.
        track = Host.host(server, "/track.mp3", "audio/mpeg", new byte[40000]);
        // Named .mp3 but typed text/html with a charset, so only the type check can refuse it.
        page = Host.host(server, "/page.mp3", "text/html; charset=utf-8", "<html>".getBytes("UTF-8"));
    }

    /** The local broadcast manager outlives a test, so its caches go as they would with the app. */
    @After
    public void stop() {
        for (ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
        // A delay of zero stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    /** The bound API of a service started with the intent. */
    @SuppressWarnings("unchecked")
    private AudioCacheService startCache(Intent intent) {
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, intent);
        caches.add(cache);
        // Delivers the intent given to buildService with start id 1.
        AudioCacheService service = cache.create().startCommand(0, 1).get();
        return ((ServiceBinder<AudioCacheService>) service.onBind(intent)).getService();
    }

    private void send(AudioCacheService service, Intent intent) {
        // Goes to the same instance with start id 2, unlike startCache, which builds a new
        // service.
        service.onStartCommand(intent, 0, 2);
    }

    private Intent action(String action, String extra, String value) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    private AudioCacheService download(String key) throws Exception {
        return awaitDownload(startCache(action("DOWNLOAD", "FROM_URI", key)), key);
    }

    private AudioCacheService awaitDownload(final AudioCacheService cache, final String key) throws Exception {
        runStarted(FileDownloader.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // ERROR also ends the wait, so tests of a refused reply can use the same helper.
                CacheItem.Status status = cache.getItem(key).status;
                return status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.ERROR;
            }
        });
        return cache;
    }

    @Test
    public void downloadsATrackShowingProgressThenAnswersAlreadyInCache() throws Exception {
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<Notification>();
        AudioCacheService cache = startCache(action("DOWNLOAD", "FROM_URI", track));
        IntentFilter progress = new IntentFilter("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.PROGRESS");
        // answer() adds the default category to every FileDownloader broadcast, so this filter
        // must list it too.
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's own receiver, so it sees the notification that one left.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        awaitDownload(cache, track);
        CacheItem item = cache.getItem(track);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(cache.isItemAvailable(track));
        assertEquals(40000, new File(cache.getItemPath(track)).length());
        assertFalse(shown.isEmpty());
        // The maximum matches the 40000-byte Content-Length, and progress is above zero because
        // the first PROGRESS follows the first chunk written.
        assertEquals(40000, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        List<Intent> answers = listen("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.ALREADY_IN_CACHE");
        // A second DOWNLOAD of the cached track; idling the main looper lets the posted broadcasts
        // be delivered before the checks.
        send(cache, action("DOWNLOAD", "FROM_URI", track));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertEquals(cache.getItemPath(track), answers.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // No service was started for the repeat request.
        assertEquals(null, shadowOf(app).getNextStartedService());
        // A download that is answered at once leaves no download notification behind.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusesAnHtmlReply() throws Exception {
        List<Intent> errors = listen("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.ERROR");
        AudioCacheService cache = download(page);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(cache.isItemAvailable(page));
        // FileDownloader deleted what it wrote after refusing the type.
        assertFalse(new File(cache.getItemPath(page)).exists());
        // The refusal's message names the type, and FILE carries the requested URI.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, errors.get(0).getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        final AudioCacheService cache = download(track);
        final File file = new File(cache.getItemPath(track));
        List<Intent> deleted = listen("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.DELETED");

        send(cache, action("DELETE", "FROM_URI", track));
        // The test polls for deletion rather than assume it is done when send returns.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.isItemAvailable(track);
            }
        });
        assertFalse(file.exists());
        // After deletion the item goes back to READY.
        assertEquals(CacheItem.Status.READY, cache.getItem(track).status);
        assertEquals(track, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        AudioCacheService first = startCache(action("START", "FILENAME", ""));
        // The flag, the int and the status are the three values checked after reloading, as
        // available, value and status.
        first.setItemFlag(track, true);
        first.setItemInt(track, 7);
        first.setItemStatus(track, CacheItem.Status.DOWNLOADED);
        final List<Intent> saved = listen("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.SAVED");
        send(first, action("SAVE_CACHE", "FILENAME", "saved.cache"));
        runStarted(AudioCacheSaver.class);
        // Waits for the single SAVED broadcast, which comes once AudioCacheSaver has run.
        await(saved, 1);

        // A new process has no registered maps.
        AudioCacheService.registerCacheMap("saved.cache", null);
        AudioCacheService second = startCache(action("LOAD_CACHE", "FILENAME", "saved.cache"));
        // Loading is done when the loader registers the map under the file name, which the poll
        // below watches for.
        runStarted(AudioCacheLoader.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AudioCacheService.getCacheMap("saved.cache") != null;
            }
        });
        // The loaded items are read once their file is made the current one.
        second.setCurrentFile("saved.cache");
        CacheItem item = second.getItem(track);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(7, item.value);
        assertTrue(item.available);
    }

    @Test
    public void firstCacheFileKeepsTheEntriesMadeBeforeIt() {
        AudioCacheService cache = startCache(action("START", "FILENAME", ""));
        cache.setItemStatus(track, CacheItem.Status.DOWNLOADED);
        // Naming the first cache file must carry over entries made while no file was current.
        cache.setCurrentFile("first.cache");
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(track).status);
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        // Saved straight to the app's private storage, with the default capacity and no delete
        // listener.
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        other.setItemFlag(page, true);
        other.setItemStatus(page, CacheItem.Status.DOWNLOADED);
        other.save(app, "other.cache");
        final File file = app.getFileStreamPath("other.cache");

        final AudioCacheService cache = startCache(action("START", "FILENAME", ""));
        // A local entry that the merge must leave as it was.
        cache.setItemStatus(track, CacheItem.Status.QUEUED);
        cache.mergeAndDelete("other.cache");
        runStarted(AudioCacheLoader.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The merged file's deletion marks the merge as finished.
                return !file.exists();
            }
        });
        assertTrue(cache.isItemAvailable(page));
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(track).status);
    }

    @Test
    public void downloadOfAnotherCacheFileReachesItThroughTheUpdater() throws Exception {
        final AudioCacheService cache = startCache(action("START", "FILENAME", ""));
        // The download is queued while b.cache is current, and a.cache is made current before it
        // runs.
        cache.setCurrentFile("b.cache");
        send(cache, action("DOWNLOAD", "FROM_URI", track));
        cache.setCurrentFile("a.cache");
        final List<Intent> downloaded = listen("com.ralrotra.gendaphool.fauz.AudioCache.broadcast.DOWNLOADED");

        runStarted(FileDownloader.class);
        runStarted(AudioCacheUpdater.class);
        await(downloaded, 1);
        // The result did not land in a.cache, the file that was current when the download
        // finished.
        assertFalse(cache.isItemInCache(track));
        AudioCacheMap b = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Read back from disk, b.cache holds the download, written through AudioCacheUpdater.
        b.load(app, "b.cache");
        assertTrue(b.isItemAvailable(track));
        assertEquals(CacheItem.Status.DOWNLOADED, b.getItemStatus(track));
        assertNotNull(downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws Exception {
        File oldest = File.createTempFile("oldest", ".mp3");
        final List<String> deleted = new ArrayList<String>();
        // Capacity 1, so a second entry evicts the first.
        AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String key, String path, boolean success) {
                deleted.add(key + " " + success);
            }
        });
        // track is added first, so it is the oldest when page, the second entry, brings the map to
        // two entries with one allowed.
        map.setItemPath(track, oldest.getPath());
        map.setItemStatus(page, CacheItem.Status.QUEUED);
        assertFalse(map.isItemInCache(track));
        // The evicted entry is gone, its file is deleted, and the listener was told its key with
        // success true, all before these assertions run.
        assertFalse(oldest.exists());
        assertEquals("[" + track + " true]", deleted.toString());
    }
}
