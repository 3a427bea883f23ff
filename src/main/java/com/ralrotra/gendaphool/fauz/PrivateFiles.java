package com.ralrotra.gendaphool.fauz;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whole-file text reads and writes in the app's private storage, where the playlist and audio
 * cache files are kept.
 */
final class PrivateFiles {

    private PrivateFiles() {
    }

    /** A missing file throws FileNotFoundException. */
    static String read(Context context, String fileName) throws IOException {
        final InputStream in = context.openFileInput(fileName);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    static void write(Context context, String fileName, String text) throws IOException {
        final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
