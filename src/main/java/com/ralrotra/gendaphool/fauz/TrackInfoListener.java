package com.ralrotra.gendaphool.fauz;

/**
 * Told, on the main thread, of the info read from a track's file.
 */
interface TrackInfoListener {
    /**
     * Not called when the file tells nothing or cannot be read.
     */
    void onTrackInfo(TrackInfo info);
}
