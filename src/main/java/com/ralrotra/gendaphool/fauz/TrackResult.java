package com.ralrotra.gendaphool.fauz;

/**
 * A fetched track: the local file that holds its audio, ready to play.
 */
final class TrackResult {
    final String path;

    /**
     * The path of the cache file that fetch wrote.
     */
    TrackResult(String path) {
        this.path = path;
    }
}
