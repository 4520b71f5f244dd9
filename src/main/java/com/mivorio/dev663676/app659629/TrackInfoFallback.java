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
        activity.removeDialog(3);
        Audio184831.access$5300(activity);
        Audio184831.access$5500(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio184831.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
