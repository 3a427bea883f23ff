package com.ralrotra.gendaphool.fauz;

/**
 * One track of a playlist: its title, the file that holds its audio, and what the playlist tells
 * of it.
 */
public class AudioItem {
    public final String title;
    /**
     * Read together with type, which tells whether this names an asset or a URL.
     */
    public final String file;
    public final String description;
    /** Where the file is: "asset" for one packed with the app, else a URL. */
    public final String type;

    public AudioItem(String title, String file, String description, String type) {
        this.title = title;
        this.file = file;
        this.description = description;
        this.type = type;
    }
}
