/*
 * Runnable that, when run, opens the track info dialog using only the item's own title and
 * description. Before that it closes the progress dialog, clears the pending info task and item,
 * blanks the artist, album, year and shoutcast fields, and resets the scroll.
 */
package com.mivorio.dev663676.app659629;

final class TrackInfoFallback
    implements Runnable
{

    final Audio184831 activity;
    final AudioItem item;

    TrackInfoFallback(Audio184831 audio184831, AudioItem audioitem)
    {
        activity = audio184831;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio184831.DIALOG_PROGRESS);
        Audio184831.clearInfoTask(activity);
        Audio184831.clearPendingItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio184831.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio184831.DIALOG_TRACK_INFO);
    }
}
