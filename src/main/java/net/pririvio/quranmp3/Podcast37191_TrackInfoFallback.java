/*
 * A Runnable that fills the podcast's track info fields from the item alone, after closing dialog
 * 3, and then opens dialog 2.
 */
package net.pririvio.quranmp3;

/**
 * Shows the track info dialog with only the item's own title and description, all other fields
 * blank.
 */
final class Podcast37191_TrackInfoFallback implements Runnable {

    Podcast37191_TrackInfoFallback(Podcast37191 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Refresh runs before the fields are set here, unlike the listener variant, which
        // refreshes after binding.
        podcast.refreshTrackInfo();
        podcast.trackInfoTitle = item.title;
        // Every field the item has no data for is set to an empty string, so nothing is left over
        // from an earlier track.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.bindTrackInfo();
        // The flag is set before showDialog, so it is already true when dialog 2 opens.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast37191 podcast;
    final AudioItem item;
}
