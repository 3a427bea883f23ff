/*
 * Runs each download request on the IntentService worker thread, one after another in arrival
 * order, while onStartCommand on the main thread records CANCEL requests in a concurrent set. The
 * worker checks that set before connecting and again before writing each chunk it reads, so a
 * cancel can stop a download mid-stream. A request is answered with DOWNLOADING, then PROGRESS
 * broadcasts, then DOWNLOADED, CANCELLED or ERROR; answer() builds each one from the request's
 * extras. A cancelled or failed download deletes the file at TO_PATH.
 */
package com.ralrotra.gendaphool.fauz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and tells how it goes by local
 * broadcasts that carry back the request's extras. A reply whose type is unacceptable is refused.
 */
public class FileDownloader extends IntentService {

    /** URIs whose download a CANCEL has stopped, or will stop when it comes up. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here on the main thread, so that a download already running sees it between reads.
        if (intent != null && "com.ralrotra.gendaphool.fauz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI"));
        }
        // The superclass queues the intent for onHandleIntent, a CANCEL included, so each cancel
        // also reaches the worker in order, behind the downloads sent before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uri = intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.FROM_URI");
        if ("com.ralrotra.gendaphool.fauz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this cancel has run by now; a cancel that found none
            // must not stop a later download of the same URI.
            cancelled.remove(uri);
            return;
        }
        // Removing the entry consumes it, so one recorded cancel stops at most one download of
        // that URI.
        if (cancelled.remove(uri)) {
            broadcast("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        // Sent before connecting, so receivers learn of the attempt even when the connection then
        // fails and ERROR follows.
        broadcast("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.DOWNLOADING", intent);

        final File file = new File(intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ralrotra.gendaphool.fauz.extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // getResponseCode performs the request, and only codes 200 to 299 pass. For 404, 404 /
            // 100 gives 4, so it throws into the catch below and becomes ERROR, with the code and
            // the server's reason phrase.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra("com.ralrotra.gendaphool.fauz.extra.UNACCEPTABLE_MIME_TYPES");
            // For a Content-Type of "text/html; charset=utf-8" the check uses "text/html": the
            // parameters are cut, the spaces trimmed and the letters lower-cased with a fixed
            // locale, so listed types must be lower case to match. A reply with no Content-Type,
            // or a request with no list, passes.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Refused a reply of type " + type);
            }

            // This is an int that is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            final long total = connection.getContentLength();
            long received = 0;
            // Starting at zero makes the first chunk always send a PROGRESS broadcast.
            long lastProgressMillis = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before the chunk is written, so a cancel seen here adds no more
                    // data; the stream is closed before the delete, and the finally still runs on
                    // return.
                    if (cancelled.remove(uri)) {
                        out.close();
                        file.delete();
                        broadcast("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    // At most twice a second, so a fast download does not flood the receivers.
                    if (System.currentTimeMillis() - lastProgressMillis >= 500) {
                        lastProgressMillis = System.currentTimeMillis();
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                                answer("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.PROGRESS", intent)
                                        .putExtra("com.ralrotra.gendaphool.fauz.extra.PROGRESS_BYTES", received)
                                        .putExtra("com.ralrotra.gendaphool.fauz.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Sent only after the finally has closed the file, so receivers find it complete.
            broadcast("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException e) {
            // HTTP errors, refused types and failed reads or writes all reach this delete;
            // deleting a file that was never created just returns false.
            file.delete();
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    answer("com.ralrotra.gendaphool.fauz.FileDownloader.broadcast.ERROR", intent)
                            .putExtra("com.ralrotra.gendaphool.fauz.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent answer(String action, Intent request) {
        // Copies every request extra, FROM_URI and TO_PATH among them, so receivers can tell which
        // request an answer belongs to. Because of the default category, a receiver's filter must
        // list that category to match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(action, request));
    }
}
