package com.ralrotra.gendaphool.fauz;

/**
 * What the audio cache keeps of one track: its file, its download status and progress, and an int
 * value and a flag that say whether the file is there to play.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    /** The name of the file at path. */
    public String file = "";
    public Status status = Status.READY;
    public int progress;
    public int value;
    public boolean available;

    /**
     * A fresh item has no path or file, status READY, progress and value zero, and is not
     * available.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
