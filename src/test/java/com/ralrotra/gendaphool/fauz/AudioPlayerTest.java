/*
 * Exercises the audio player screen end to end under Robolectric. Each test first calls open,
 * which taps the dashboard's first grid entry, builds the player from the recorded intent, runs
 * the playlist manager services that the screen starts, and polls until the track list has an
 * adapter. The tests then tap or long press the first row. They check the started AudioService's
 * media player, the track info dialog, or the latest toast. Shadow media data must be registered
 * under the path from firstTrackFile before the row is touched, since the shadows match on that
 * data source.
 */
package com.ralrotra.gendaphool.fauz;

import static com.ralrotra.gendaphool.fauz.Host.runStarted;
import static com.ralrotra.gendaphool.fauz.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * The Robolectric application, used to read strings, save playlists and check which services
     * were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the screen from the dashboard's entry, and runs its playlist manager for each request
     * the screen makes of it until the tracks show.
     */
    private Audioplayer_1604284628_ef2408575c open(int managerRequests) throws Exception {
        // startLauncher idles the main looper, so the grid already has a child at index 0 to
        // click.
        Activity dashboard = DashboardTest.startLauncher();
        ((RecyclerView) dashboard.findViewById(R.id.grid)).getChildAt(0).performClick();
        // Robolectric records the started intent instead of launching it, so the player is built
        // here from that same intent.
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        final Audioplayer_1604284628_ef2408575c player =
                Robolectric.buildActivity(Audioplayer_1604284628_ef2408575c.class, opened).setup().get();
        // managerRequests must equal the number of manager starts the screen makes, or runStarted
        // throws AssertionError after 500 polls. The tests pass 2 with no saved playlist and 1
        // when one is saved.
        for (int i = 0; i < managerRequests; i++) {
            runStarted(Audioplayer_1604284628_ef2408575c_PlaylistManager.class);
        }
        // waitFor idles the main looper between 10 ms sleeps, up to 500 times, then asserts the
        // condition.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.trackList.getAdapter() != null;
            }
        });
        return player;
    }

    /**
     * The cache path the fetcher uses for the first track; the shadow media and metadata
     * registrations key on this path.
     */
    private File firstTrackFile(Audioplayer_1604284628_ef2408575c player) {
        return TrackFetcher.cacheFile(app, player.playlist.tracks.get(0));
    }

    /**
     * Invokes the listener directly for position 0, with no row view, rather than simulating a
     * touch.
     */
    private static void longPressFirst(ListView list) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
    }

    @Test
    public void withNoSavedPlaylistTheScreenExpandsAndListsItsTracks() throws Exception {
        ListView list = open(2).trackList;
        // With no saved file, the list shows the two titles expanded from the resource arrays, in
        // order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Low Tone", list.getAdapter().getItem(0));
        assertEquals("High Tone", list.getAdapter().getItem(1));
    }

    @Test
    public void tappingATrackPlaysItThroughAudioService() throws Exception {
        Audioplayer_1604284628_ef2408575c player = open(2);
        File file = firstTrackFile(player);
        // Registers a 500 ms duration with no preparation delay, so the shadow player can prepare
        // and start this file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(500, 0));

        player.trackList.performItemClick(null, 0, 0);
        // The tap starts AudioService; runStarted creates it and delivers the start command, so
        // its player can be inspected.
        AudioService playing = runStarted(AudioService.class);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playing.player).getState());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(playing.player).getDataSource());
        assertEquals(4044, file.length());
        // The tapped track's title becomes the action bar subtitle.
        assertEquals("Low Tone", player.getSupportActionBar().getSubtitle());
    }

    @Test
    public void trackInfoShowsTheReadTagsAndAMissingOneEmpty() throws Exception {
        Audioplayer_1604284628_ef2408575c player = open(2);
        DataSource source = DataSource.toDataSource(firstTrackFile(player).getPath());
        // Only artist and year are registered, so the album tag is missing for this source.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        longPressFirst(player.trackList);
        // A progress dialog shows while the tags are read; the wait below ends once a different
        // dialog is the latest.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Low Tone", shadowOf(info).getTitle().toString());
        String text = shadowOf(info).getMessage().toString();
        // The text is the failure message, so a mismatch shows the whole dialog. The missing album
        // must appear as an empty value followed by a newline.
        assertTrue(text, text.contains("Artist: Ann Tone") && text.contains("Album: \n") && text.contains("Year: 2026"));
        assertTrue(player.trackInfoAvailable);
    }

    @Test
    public void aFailedInfoReadShowsTheToast() throws Exception {
        Audioplayer_1604284628_ef2408575c player = open(2);
        // Makes the shadow retriever throw for this path, so the info read fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(firstTrackFile(player).getPath()),
                new IllegalArgumentException("unreadable"));

        longPressFirst(player.trackList);
        final String unable = app.getString(R.string.unable_to_get_track_info);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unable.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(player.trackInfoAvailable);
    }

    @Test
    public void aTrackThatCannotBeFetchedShowsWhy() throws Exception {
        // Binds a loopback server on a free port with no context, so any request to it gets a 404.
        HttpServer server = Host.serve();
        Playlist saved = new Playlist("saved", "Saved");
        saved.tracks.add(new AudioItem("Missing", "http://localhost:" + server.getAddress().getPort() + "/missing.mp3",
                "Not on the server", "url"));
        // Saved under the file name the screen loads, so open needs one manager request instead of
        // expanding.
        new Playlist.PlaylistLoader(saved).save(app, "Audioplayer_1604284628_ef2408575c.playlist");

        Audioplayer_1604284628_ef2408575c player = open(1);
        player.trackList.performItemClick(null, 0, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // Stopped before the assertions so the server does not outlive the test even when they
        // fail.
        server.stop(0);
        assertEquals("Unable to fetch Missing", ShadowToast.getTextOfLatestToast());
        // A failed fetch must not start AudioService; open already consumed the manager's start
        // intent, so the queue is empty.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
