package com.ralrotra.gendaphool.fauz;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Fetches the audio of a playlist item into the app's cache folder off the main thread, from the
 * app's assets or from its URL, and answers on the main thread.
 */
final class TrackFetcher {

    /** The item names no file. */
    static final int NO_FILE = -1;
    /** The item's file could not be fetched. */
    static final int FETCH_FAILED = -3;

    interface LoadCallback {
        /** Given null when the fetch failed, after onStatus has told why. */
        void onResult(TrackResult result);

        void onStatus(String message, int code);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TrackFetcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Where the item's audio is kept; fetching it again overwrites it. */
    static File cacheFile(Context context, AudioItem item) {
        // Named by the hash of the file string, so the same file always gives the same cache file,
        // and two files with equal hashes share one. For example, hash 255 gives "track-ff".
        return new File(context.getCacheDir(), "track-" + Integer.toHexString(item.file.hashCode()));
    }

    private File fetchFile(AudioItem item) throws IOException {
        final File file = cacheFile(context, item);
        // The type "asset" reads from the app's assets; any other type, null included, opens the
        // file as a URL.
        final InputStream in = "asset".equals(item.type) ? context.getAssets().open(item.file)
                : new URL(item.file).openStream();
        // Both streams are closed even when the copy throws.
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                PrivateFiles.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    void fetch(final AudioItem item, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as the no-file failure and is replaced by a fetch failure or a result.
                int code = NO_FILE;
                String message = context.getString(R.string.track_has_no_file, item.title);
                TrackResult result = null;
                // A null or empty file skips the fetch and reports NO_FILE.
                if (item.file != null && item.file.length() > 0) {
                    try {
                        result = new TrackResult(fetchFile(item).getPath());
                    } catch (IOException e) {
                        code = FETCH_FAILED;
                        message = context.getString(R.string.unable_to_fetch_track, item.title);
                    }
                }
                final int failure = code;
                final String failureMessage = message;
                final TrackResult fetched = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // onStatus comes before onResult(null), as LoadCallback promises; a
                        // success gets only onResult.
                        if (fetched == null) {
                            callback.onStatus(failureMessage, failure);
                        }
                        callback.onResult(fetched);
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the item's file and reads its artist, album and year for the listener; noInfo runs
     * instead when the file tells none of them, failed when it cannot be fetched or read.
     */
    void readInfo(final AudioItem item, final TrackInfoListener listener, final Runnable noInfo, final Runnable failed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        // The file is fetched afresh on every call, overwriting the cached copy.
                        retriever.setDataSource(fetchFile(item).getPath());
                        final TrackInfo info = new TrackInfo(
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                        // A missing key reads as null, and TrackInfo turns that into "", so three
                        // empty fields mean the file tells nothing.
                        answer = info.artist.isEmpty() && info.album.isEmpty() && info.year.isEmpty() ? noInfo
                                : new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onTrackInfo(info);
                                    }
                                };
                    } finally {
                        // Released even when setDataSource or the fetch throws.
                        retriever.release();
                    }
                } catch (IOException | RuntimeException e) {
                    answer = failed;
                }
                // Exactly one of the three answers runs, and it runs on the main thread.
                mainHandler.post(answer);
            }
        }).start();
    }
}
