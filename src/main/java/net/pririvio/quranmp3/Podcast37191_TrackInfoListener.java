/*
 * Copies the tags read for one podcast item into the podcast's track info fields, together with
 * the item's own title and description. It then binds them, marks the info as shown, refreshes it
 * and opens dialog 2.
 */
package net.pririvio.quranmp3;

/**
 * Fills and shows the track info dialog from looked-up info, first dismissing dialog 3.
 */
final class Podcast37191_TrackInfoListener implements TrackInfoListener {

    Podcast37191_TrackInfoListener(Podcast37191 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        // Cleared first so fields from an earlier track never survive into this one.
        podcast.clearTrackInfo();
        // The title always comes from the item, never from the file's title tag.
        podcast.trackInfoTitle = item.title;
        // A null trackInfo means the tags could not be read. Artist, album and year then become
        // empty strings, and the dialog still opens with the item's title and description.
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The shoutcast field is always blank in this path, whatever the lookup returned.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Fields are bound before the flag is set and the dialog shown, so the dialog opens with
        // this track's values.
        podcast.bindTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfo();
        podcast.showDialog(2);
    }

    final Podcast37191 podcast;
    final AudioItem item;
}
