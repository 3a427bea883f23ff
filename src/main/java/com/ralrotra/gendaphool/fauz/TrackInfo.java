package com.ralrotra.gendaphool.fauz;

/**
 * What a track's file tells of it; each field is "" where the file does not say.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        // Nulls become "", so callers can test isEmpty() without a null check.
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }
}
