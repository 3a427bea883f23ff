/*
 * Drives the two playlist manager services directly through explicit intents. Actions are named
 * prefix plus "action." plus a name, broadcasts prefix plus "broadcast." plus a name, and extras
 * use the EXTRA prefix. Results are collected with Host.listen and read back with readStatus. Each
 * manager keeps its playlist in static state, set before EXPAND and cleared before LOAD, so the
 * load must rebuild it from the saved file. Host.await asserts the exact count of broadcasts
 * received so far, so each step waits for the running total.
 */
package com.ralrotra.gendaphool.fauz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.ralrotra.gendaphool.fauz.Host.await;
import static com.ralrotra.gendaphool.fauz.Host.listen;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra-name prefix shared by both managers; withArrays is also used for the other manager.
     */
    private static final String EXTRA = "com.ralrotra.gendaphool.fauz.PlaylistManager.extra.";
    /**
     * Action and broadcast prefix for the Audioplayer_1604284628_ef2408575c manager only.
     */
    private static final String MANAGER_1604 = "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Explicit intent naming the service class, so Robolectric builds that manager for the action.
     */
    private Intent intent(String action) {
        return new Intent(MANAGER_1604 + "action." + action, null, app,
                Audioplayer_1604284628_ef2408575c_PlaylistManager.class);
    }

    /**
     * Supplies the four array resources that EXPAND reads, plus the file name.
     * SAVE_AFTER_EXPANDING is true, so a SAVED broadcast follows EXPANDED.
     */
    static Intent withArrays(Intent expand, String fileName) {
        return expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Creates the service and delivers the intent with flags 0 and start id 1.
     */
    private static <T extends Service> ServiceController<T> start(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void expandsFromTheArraysSavesAndLoadsTheSavedFileFresh() throws Exception {
        List<Intent> received = listen(MANAGER_1604 + "broadcast.PLAYLIST_EXPANDED",
                MANAGER_1604 + "broadcast.PLAYLIST_SAVED", MANAGER_1604 + "broadcast.PLAYLIST_LOADED");
        Playlist bare = new Playlist("tones", "Tones");
        // Set here so the later check on the loaded copy shows repeat survives the save and load.
        bare.repeat = true;
        // EXPAND fills the statically loaded playlist, so one must be set before starting it.
        Audioplayer_1604284628_ef2408575c_PlaylistManager.setLoadedPlaylist(bare);

        start(Audioplayer_1604284628_ef2408575c_PlaylistManager.class, withArrays(intent("EXPAND"), "tones.json"));
        // Two broadcasts arrive, EXPANDED then SAVED, so SAVED is at index 1.
        await(received, 2);
        assertEquals(MANAGER_1604 + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1604284628_ef2408575c_PlaylistManager.readStatus(app));

        // Cleared so the following load cannot return the in-memory playlist.
        Audioplayer_1604284628_ef2408575c_PlaylistManager.setLoadedPlaylist(null);
        start(Audioplayer_1604284628_ef2408575c_PlaylistManager.class,
                Audioplayer_1604284628_ef2408575c_PlaylistManager.newLoadIntent(app, "tones.json"));
        // The third broadcast is LOADED and carries the id of the saved playlist.
        await(received, 3);
        assertEquals("tones", received.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1604284628_ef2408575c_PlaylistManager.readStatus(app));
        Playlist loaded = Audioplayer_1604284628_ef2408575c_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.repeat);
        // The reloaded tracks keep the title, asset path and type expanded from the arrays.
        assertEquals(2, loaded.tracks.size());
        assertEquals("High Tone", loaded.tracks.get(1).title);
        assertEquals("tracks/high_tone.wav", loaded.tracks.get(1).file);
        assertEquals("asset", loaded.tracks.get(1).type);
    }

    @Test
    public void reportsAStaleFileAndAMissingOneAsNotLoaded() throws Exception {
        List<Intent> received = listen(MANAGER_1604 + "broadcast.PLAYLIST_NOT_LOADED");
        new Playlist.PlaylistLoader(new Playlist("old", "Old")).save(app, "old.json");
        File file = app.getFileStreamPath("old.json");
        // Backdates the file by 2 × 86,400,000 ms, two days, which the manager reports as STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        start(Audioplayer_1604284628_ef2408575c_PlaylistManager.class,
                intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        await(received, 1);
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // No file of this name exists, so LOAD reports NOT_FOUND instead of STALE.
        start(Audioplayer_1604284628_ef2408575c_PlaylistManager.class,
                Audioplayer_1604284628_ef2408575c_PlaylistManager.newLoadIntent(app, "missing.json"));
        await(received, 2);
        assertEquals("NOT_FOUND", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelMarksTheWorkCancelled() throws Exception {
        List<Intent> received = listen(MANAGER_1604 + "broadcast.ERROR");
        new Playlist.PlaylistLoader(new Playlist("kept", "Kept")).save(app, "kept.json");

        // CANCEL runs first with start id 1. The same instance then gets LOAD with start id 2,
        // which reports CANCELLED_LOADING through an ERROR broadcast.
        ServiceController<Audioplayer_1604284628_ef2408575c_PlaylistManager> manager =
                start(Audioplayer_1604284628_ef2408575c_PlaylistManager.class, intent("CANCEL"));
        manager.withIntent(Audioplayer_1604284628_ef2408575c_PlaylistManager.newLoadIntent(app, "kept.json"))
                .startCommand(0, 2);
        await(received, 1);
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                Audioplayer_1604284628_ef2408575c_PlaylistManager.readStatus(app));
    }

    @Test
    public void otherManagerExpandsAndLoadsThroughTheSamePlaylist() throws Exception {
        // This manager exposes its prefix, so its actions and broadcasts are built from it rather
        // than from MANAGER_1604.
        String prefix = Audioplayer_1585707914_dfc637bed8_PlaylistManager.getActionPrefix();
        List<Intent> received = listen(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        Audioplayer_1585707914_dfc637bed8_PlaylistManager.setCurrentPlaylist(new Playlist("other", "Other"));

        start(Audioplayer_1585707914_dfc637bed8_PlaylistManager.class, withArrays(new Intent(prefix + "action.EXPAND",
                null, app, Audioplayer_1585707914_dfc637bed8_PlaylistManager.class), "other.json"));
        // Only SAVED and LOADED are listened for, so one broadcast marks the end of expanding.
        await(received, 1);
        assertEquals(2, Audioplayer_1585707914_dfc637bed8_PlaylistManager.getCurrentPlaylist().tracks.size());

        Audioplayer_1585707914_dfc637bed8_PlaylistManager.setCurrentPlaylist(null);
        // The current playlist was cleared first, so this load must come from other.json and leave
        // status FRESH.
        start(Audioplayer_1585707914_dfc637bed8_PlaylistManager.class,
                Audioplayer_1585707914_dfc637bed8_PlaylistManager.loadIntent(app, "other.json"));
        await(received, 2);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1585707914_dfc637bed8_PlaylistManager.readStatus(app));
        Playlist loaded = Audioplayer_1585707914_dfc637bed8_PlaylistManager.getCurrentPlaylist();
        assertNotNull(loaded);
        assertEquals("Low Tone", loaded.tracks.get(0).title);
    }
}
