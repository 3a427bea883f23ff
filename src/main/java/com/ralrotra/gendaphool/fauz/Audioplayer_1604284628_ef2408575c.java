/*
 * Lists a playlist's tracks and plays or describes them. onCreate registers playlistReceiver for
 * the manager's three answers and then asks it to load PLAYLIST_FILE. A not-loaded answer leads to
 * expandPlaylist, and any other answer fills the list from the manager's loaded playlist. A tap
 * fetches the track through TrackFetcher, and FetchCallback hands the result to playFetchedTrack.
 * A long press reads the track's info through three callbacks that fill the track fields and the
 * dialogs built from them; this activity state is shared by the static helpers and callbacks.
 */
package com.ralrotra.gendaphool.fauz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen: lists the tracks of its playlist, plays the one tapped through
 * AudioService, and shows a track's info on a long press (dialog 3 while it is read, then dialog
 * 2).
 */
public class Audioplayer_1604284628_ef2408575c extends AppCompatActivity {

    /**
     * Both the load request in onCreate and the save after expanding use this name, so they refer
     * to the same file.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1604284628_ef2408575c.playlist";

    /**
     * Written by FetchCallback.onStatus and shown by playFetchedTrack when a fetch ends without a
     * result.
     */
    String statusMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackFile;
    /**
     * Set true by either info callback after it has filled the fields, and false by
     * clearTrackFields.
     */
    boolean trackInfoAvailable;
    /** What dialog 2 shows, made from the track fields. */
    String trackInfoText;

    /**
     * Created once per activity in onCreate, and used both for fetching on a tap and for reading
     * info on a long press.
     */
    TrackFetcher trackFetcher;
    ListView trackList;
    /** The playlist whose tracks the list shows. */
    Playlist playlist;

    /**
     * PLAYLIST_NOT_LOADED starts an expansion, while LOADED and EXPANDED both rebuild the list; so
     * an expansion ends by showing the tracks too.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        trackFetcher = new TrackFetcher(this);

        trackList = findViewById(R.id.track_list);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // playlist is set by showTracks, and the adapter's titles are built from the same
                // track list in the same order, so a list position maps to the same index in
                // tracks.
                final AudioItem item = playlist.tracks.get(position);
                trackFetcher.fetch(item, new FetchCallback(Audioplayer_1604284628_ef2408575c.this, item));
            }
        });
        trackList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showTrackInfo(playlist.tracks.get(position));
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        final IntentFilter filter = new IntentFilter(
                "com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request so that the manager's answer cannot
        // arrive with no one listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1604284628_ef2408575c_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, so no answer is delivered to a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuActionHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /** No saved playlist: the manager expands this screen's own, which it is handed bare, and saves it. */
    void expandPlaylist() {
        // Set before the service is started, so the bare playlist is already in place when the
        // EXPAND request is handled.
        Audioplayer_1604284628_ef2408575c_PlaylistManager.setLoadedPlaylist(
                new Playlist("Audioplayer_1604284628_ef2408575c", getTitle().toString()));
        // FILENAME is the same PLAYLIST_FILE that onCreate asks the manager to load; the four
        // track arrays are passed as resource ids.
        startService(new Intent("com.ralrotra.gendaphool.fauz.Audioplayer_1604284628_ef2408575c.PlaylistManager.action.EXPAND",
                null, this, Audioplayer_1604284628_ef2408575c_PlaylistManager.class)
                .putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                .putExtra("com.ralrotra.gendaphool.fauz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    void showTracks() {
        // Reads the manager's static playlist rather than anything in the broadcast, so the list
        // shows what the manager last loaded or expanded.
        playlist = Audioplayer_1604284628_ef2408575c_PlaylistManager.getLoadedPlaylist();
        final List<String> titles = new ArrayList<String>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        // A new adapter replaces the whole list each time, and titles stay in playlist order so
        // positions map back to playlist.tracks.
        trackList.setAdapter(new ArrayAdapter<String>(this, R.layout.audio_track_item, titles));
    }

    void showTrackInfo(AudioItem item) {
        // The progress dialog goes up first. Each of the three callbacks removes dialog 3 before
        // doing anything else, so it does not outlive the answer.
        showDialog(3);
        // There are three outcomes: info read, no info, or failure. The first two end in dialog 2,
        // with blanks for missing fields, and the last ends only in a toast.
        trackFetcher.readInfo(item, new TrackInfoCallback(this, item),
                new NoInfoCallback(this, item), new InfoFailedCallback(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built from trackTitle and trackInfoText as they stand when it is created, so
        // the callbacks write those fields before they call showDialog(2).
        if (id == 3) {
            final ProgressDialog reading = new ProgressDialog(this);
            reading.setMessage(getString(R.string.reading_track_info));
            return reading;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Any other id falls to the platform default, which creates no dialog.
        return super.onCreateDialog(id);
    }

    /** Plays the fetched track through AudioService, naming it under the title; a failed fetch shows why. */
    static void playFetchedTrack(Audioplayer_1604284628_ef2408575c activity, AudioItem item, TrackResult result) {
        // A null result means the fetch failed; statusMessage then holds the last FETCH_FAILED or
        // NO_FILE message, if onStatus delivered one.
        if (result == null) {
            Toast.makeText(activity, activity.statusMessage, Toast.LENGTH_LONG).show();
            return;
        }
        activity.getSupportActionBar().setSubtitle(item.title);
        // Only the fetched file's path goes to the service; whether playback loops comes from the
        // playlist that AudioService holds.
        activity.startService(new Intent("com.ralrotra.gendaphool.fauz.AudioService.action.PLAY", null, activity, AudioService.class)
                .putExtra("com.ralrotra.gendaphool.fauz.extra.PATH", result.path));
    }

    /** Writes the track fields into the text of dialog 2. */
    static void writeTrackInfoText(Audioplayer_1604284628_ef2408575c activity) {
        // The title is not among the format arguments, because dialog 2 uses it as its title.
        activity.trackInfoText = activity.getString(R.string.track_info, activity.trackArtist, activity.trackAlbum,
                activity.trackYear, activity.trackComment, activity.trackFile);
    }

    /** Clears the fields of the track shown before, so that none of them is shown with the next. */
    static void clearTrackFields(Audioplayer_1604284628_ef2408575c activity) {
        activity.trackInfoAvailable = false;
        activity.trackTitle = null;
        activity.trackArtist = null;
        activity.trackAlbum = null;
        activity.trackYear = null;
        activity.trackComment = null;
        activity.trackFile = null;
    }

    /** Drops the dialog 2 made for an earlier track, so that showDialog(2) makes it from the new text. */
    static void removeTrackInfoDialog(Audioplayer_1604284628_ef2408575c activity) {
        activity.removeDialog(2);
    }

    static final class FetchCallback implements TrackFetcher.LoadCallback {
        final Audioplayer_1604284628_ef2408575c owner;
        final AudioItem item;

        FetchCallback(Audioplayer_1604284628_ef2408575c activity, AudioItem item) {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result) {
            Audioplayer_1604284628_ef2408575c.playFetchedTrack(this.owner, this.item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only FETCH_FAILED and NO_FILE update the stored message; every other code is ignored.
            if (code == TrackFetcher.FETCH_FAILED || code == TrackFetcher.NO_FILE) {
                this.owner.statusMessage = message;
            }

        }
    }

    static final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1604284628_ef2408575c owner;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1604284628_ef2408575c activity, AudioItem item) {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is dropped before the fields are reset, and then every field is
            // written again for this item.
            this.owner.removeDialog(3);
            Audioplayer_1604284628_ef2408575c.clearTrackFields(this.owner);
            this.owner.trackTitle = this.item.title;
            // A null info is treated like no info: artist, album and year become empty strings, as
            // in NoInfoCallback.
            if (info != null) {
                this.owner.trackArtist = info.artist;
                this.owner.trackAlbum = info.album;
                this.owner.trackYear = info.year;
            } else {
                this.owner.trackArtist = "";
                this.owner.trackAlbum = "";
                this.owner.trackYear = "";
            }

            // The comment field is blank here even when info came back.
            this.owner.trackComment = "";
            this.owner.trackFile = this.item.file;
            Audioplayer_1604284628_ef2408575c.writeTrackInfoText(this.owner);
            this.owner.trackInfoAvailable = true;
            // The text is written before the old dialog is dropped, so showDialog(2) builds a new
            // dialog from this track's text.
            Audioplayer_1604284628_ef2408575c.removeTrackInfoDialog(this.owner);
            this.owner.showDialog(2);
        }
    }

    static final class NoInfoCallback implements Runnable {
        final Audioplayer_1604284628_ef2408575c owner;
        final AudioItem item;

        NoInfoCallback(Audioplayer_1604284628_ef2408575c activity, AudioItem item) {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Audioplayer_1604284628_ef2408575c.clearTrackFields(this.owner);
            // Here the old dialog is dropped before the fields are refilled. This order works too,
            // because nothing creates dialog 2 until showDialog below.
            Audioplayer_1604284628_ef2408575c.removeTrackInfoDialog(this.owner);
            this.owner.trackTitle = this.item.title;
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
            this.owner.trackComment = "";
            this.owner.trackFile = this.item.file;
            Audioplayer_1604284628_ef2408575c.writeTrackInfoText(this.owner);
            this.owner.trackInfoAvailable = true;
            this.owner.showDialog(2);
        }
    }

    static final class InfoFailedCallback implements Runnable {
        final Audioplayer_1604284628_ef2408575c owner;

        InfoFailedCallback(Audioplayer_1604284628_ef2408575c activity) {
            this.owner = activity;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            // Dialog 2 and the track fields keep whatever the previous track left in them.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
