package com.ralrotra.gendaphool.fauz;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file text reads and writes in the app's private storage, where the playlist and audio
 * cache files are kept, and the stream copy that reads and TrackFetcher use.
 */
final class PrivateFiles {

    private PrivateFiles() {
    }

    /** A missing file throws FileNotFoundException. */
    static String read(Context context, String fileName) throws IOException {
        final InputStream in = context.openFileInput(fileName);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(in, bytes);
            // Decoded as UTF-8, to match what write() encodes.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Copies the rest of in to out, closing neither. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[16384];
        // The loop ends at end of stream; read gives 0 only for an empty buffer, which this one
        // never is.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    static void write(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content, so the file holds exactly the new text.
        final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
