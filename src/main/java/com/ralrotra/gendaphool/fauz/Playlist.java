/*
 * Holds a playlist's settings and its ordered AudioItem tracks, with two nested workers that
 * produce one. PlaylistLoader reads a file with open(), parses it with load(), or writes its own
 * playlist as JSON with save(). Its state can be set to CANCELLED from another thread, and
 * finish() keeps that mark. PlaylistExpander copies its settings and four parallel arrays into a
 * new playlist and checks for a cancel before each track.
 */
package com.ralrotra.gendaphool.fauz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its settings and its tracks. PlaylistLoader keeps one as JSON in a file of the app's
 * private storage; PlaylistExpander builds one from the string arrays of the app's resources.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public boolean autoPlay;
    public boolean shuffle;
    public boolean repeat;
    public boolean continuous;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads or writes one playlist file. Its state is public so that a manager on another thread
     * can mark it cancelled.
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by finish() and by the state
         * checks.
         */
        public volatile State state = State.IDLE;
        /**
         * Zero when the file does not exist, as File.lastModified reports.
         */
        public long lastModifiedMillis;
        private final Playlist playlist;
        /**
         * Filled by open() and parsed by load(), so load() needs open() to have succeeded first.
         */
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file, so that a stale one needs no closing later; a missing one throws
         * FileNotFoundException.
         */
        public void open(Context context, String fileName) throws IOException {
            state = State.LOADING;
            try {
                // Taken before the read. A missing file gives 0 here and then
                // FileNotFoundException from the read, which marks FAILED and is rethrown.
                lastModifiedMillis = context.getFileStreamPath(fileName).lastModified();
                text = PrivateFiles.read(context, fileName);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** Gives the playlist of the file that open() read. */
        public Playlist load(Context context) throws IOException {
            try {
                final JSONObject json = new JSONObject(text);
                // "id" and "tracks" are required and throw when absent; the other strings fall
                // back to null and the flags to false.
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.autoPlay = json.optBoolean("autoPlay");
                loaded.shuffle = json.optBoolean("shuffle");
                loaded.repeat = json.optBoolean("repeat");
                loaded.continuous = json.optBoolean("continuous");
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("file", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                finish();
                return loaded;
            } catch (JSONException e) {
                state = State.FAILED;
                // A JSON error is wrapped so that callers catch only IOException.
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = State.SAVING;
            try {
                final JSONArray tracks = new JSONArray();
                // Needs a loader built with a playlist; the no-argument one has none to save.
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("file", item.file)
                            .put("description", item.description).put("type", item.type));
                }
                // org.json drops a key whose value is null, so null fields are left out of the
                // file and come back as null through optString on load.
                final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("autoPlay", playlist.autoPlay).put("shuffle", playlist.shuffle)
                        .put("repeat", playlist.repeat).put("continuous", playlist.continuous)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content of the file.
                PrivateFiles.write(context, fileName, json.toString());
                finish();
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * A cancel that arrives while the work runs is kept, so isCancelled() stays true after the
         * work finishes.
         */
        private void finish() {
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types, with
     * the settings given to it. An expander is made for one expansion, so it counts as started
     * until expand() runs.
     */
    public static class PlaylistExpander {
        private enum State { STARTED, RUNNING, DONE, CANCELLED }

        /**
         * Volatile so that cancel() on another thread is seen by the loop in expand().
         */
        private volatile State state = State.STARTED;
        private final String id;
        private final String title;
        public String description;
        public String artwork;
        public String author;
        public String category;
        public boolean autoPlay;
        public boolean shuffle;
        public boolean repeat;
        public boolean continuous;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** A cancel between tracks leaves the expander without a playlist. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before expansion leaves the state CANCELLED and getPlaylist() null.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            final Playlist expanded = new Playlist(id, title);
            expanded.description = description;
            expanded.artwork = artwork;
            expanded.author = author;
            expanded.category = category;
            expanded.autoPlay = autoPlay;
            expanded.shuffle = shuffle;
            expanded.repeat = repeat;
            expanded.continuous = continuous;
            // The other three arrays are indexed up to files' length and must be at least as long.
            // With an empty files array the playlist has its settings and no tracks.
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                expanded.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // Set only after every track is added, so a cancel inside the loop leaves no partial
            // playlist. A cancel that lands after the loop leaves the playlist set with the state
            // CANCELLED.
            playlist = expanded;
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Null until an expansion gets past all its tracks.
         */
        public Playlist getPlaylist() {
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * True only before expand() first runs, unless cancel() came first.
         */
        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
