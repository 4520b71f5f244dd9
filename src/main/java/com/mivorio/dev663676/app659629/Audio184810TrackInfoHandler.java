/*
 * Shows the tags read for one item: closes dialog 3, drops the owner's info task, takes title and
 * description from the item and artist, album and year from the tags, then clears the pending item
 * and opens dialog 2.
 */
package com.mivorio.dev663676.app659629;

final class Audio184810TrackInfoHandler implements TrackInfoCallback {

    final Audio184810 owner;
    final AudioItem item;

    Audio184810TrackInfoHandler(Audio184810 audio184810, AudioItem audioItem) {
        owner = audio184810;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        owner.removeDialog(3);
        Audio184810.clearInfoTask(owner);
        owner.infoTitle = item.title;
        if (track != null) {
            owner.infoArtist = track.artist;
            owner.infoAlbum = track.album;
            owner.infoYear = track.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio184810.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Audio184810.clearPendingItem(owner);
        owner.showDialog(2);
    }

}
