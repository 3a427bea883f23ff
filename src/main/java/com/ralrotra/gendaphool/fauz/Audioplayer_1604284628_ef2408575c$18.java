package com.ralrotra.gendaphool.fauz;

/**
 * Shows dialog 2 with only the item's title and file, leaving the other track fields empty.
 */
final class Audioplayer_1604284628_ef2408575c$18 implements Runnable {
    final Audioplayer_1604284628_ef2408575c owner;
    final AudioItem item;

    Audioplayer_1604284628_ef2408575c$18(Audioplayer_1604284628_ef2408575c activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1604284628_ef2408575c.clearTrackFields(this.owner);
        Audioplayer_1604284628_ef2408575c.removeTrackInfoDialog(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackFile = this.item.file;
        Audioplayer_1604284628_ef2408575c.writeTrackInfoText(this.owner);
        this.owner.trackInfoAvailable = true;
        this.owner.showDialog(2);
    }
}
