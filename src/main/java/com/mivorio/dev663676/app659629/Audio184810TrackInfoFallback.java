/*
 * Shows track info from the playlist item alone, with no tags read: after closing dialog 3 and
 * dropping the owner's info task and pending item, it copies the title and description and blanks
 * the rest before opening dialog 2.
 */
package com.mivorio.dev663676.app659629;

final class Audio184810TrackInfoFallback implements Runnable {

    final Audio184810 owner;
    final AudioItem item;

    Audio184810TrackInfoFallback(Audio184810 audio184810, AudioItem audioItem) {
        owner = audio184810;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio184810.clearInfoTask(owner);
        Audio184810.clearPendingItem(owner);
        owner.infoTitle = item.title;
        // Empty strings rather than untouched fields, so values left from an earlier track do not
        // show.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio184810.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
