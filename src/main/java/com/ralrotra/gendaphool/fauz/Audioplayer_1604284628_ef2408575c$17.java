package com.ralrotra.gendaphool.fauz;

/**
 * Fills the owner's track fields from fetched info, using empty strings when there is none, then
 * shows dialog 2.
 */
final class Audioplayer_1604284628_ef2408575c$17 implements TrackInfoListener {
    final Audioplayer_1604284628_ef2408575c owner;
    final AudioItem item;

    Audioplayer_1604284628_ef2408575c$17(Audioplayer_1604284628_ef2408575c activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never displayed together.
        this.owner.removeDialog(3);
        Audioplayer_1604284628_ef2408575c.clearTrackFields(this.owner);
        this.owner.trackTitle = this.item.title;
        if (info != null) {
            this.owner.trackArtist = info.artist;
            this.owner.trackAlbum = info.album;
            this.owner.trackYear = info.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }

        this.owner.trackComment = "";
        this.owner.trackFile = this.item.file;
        Audioplayer_1604284628_ef2408575c.writeTrackInfoText(this.owner);
        // Set after all the track fields are filled, so no reader sees the flag with partial data.
        this.owner.trackInfoAvailable = true;
        Audioplayer_1604284628_ef2408575c.removeTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
