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
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio184831.access$5300(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio184831.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio184831.access$5500(activity);
        activity.showDialog(2);
    }
}
