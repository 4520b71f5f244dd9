/*
 * Callback that fills the activity's track info fields from a fetched TrackInfo and then opens the
 * track info dialog. Title and description always come from the item, while artist, album and year
 * come from trackInfo and are blanked when it is null. The progress dialog and info task are
 * cleared first, and the pending item is cleared just before the dialog is shown.
 */
package com.mivorio.dev663676.app659629;

final class TrackInfoHandler implements TrackInfoCallback
{
    final Audio184831 activity;
    final AudioItem item;

    TrackInfoHandler(Audio184831 audio184831, AudioItem audioitem)
    {
        activity = audio184831;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio184831.DIALOG_PROGRESS);
        Audio184831.clearInfoTask(activity);
        activity.trackInfoTitle = item.title;
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio184831.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        Audio184831.clearPendingItem(activity);
        activity.showDialog(Audio184831.DIALOG_TRACK_INFO);
    }
}
