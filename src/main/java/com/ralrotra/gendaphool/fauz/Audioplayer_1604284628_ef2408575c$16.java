package com.ralrotra.gendaphool.fauz;

/**
 * Forwards a fetch result for one item to the owning activity and keeps only certain status
 * messages.
 */
final class Audioplayer_1604284628_ef2408575c$16 implements TrackFetcher.LoadCallback {
    final Audioplayer_1604284628_ef2408575c owner;
    final AudioItem item;

    Audioplayer_1604284628_ef2408575c$16(Audioplayer_1604284628_ef2408575c activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audioplayer_1604284628_ef2408575c.playFetchedTrack(this.owner, this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only FETCH_FAILED and NO_FILE update the stored message; every other code is ignored.
        if (code == TrackFetcher.FETCH_FAILED || code == TrackFetcher.NO_FILE) {
            this.owner.statusMessage = message;
        }

    }
}
