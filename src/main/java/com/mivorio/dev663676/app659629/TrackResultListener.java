package com.mivorio.dev663676.app659629;

final class TrackResultListener implements InfoTask.InfoListener
{
    final Audio184831 activity;
    final AudioItem item;

    TrackResultListener(Audio184831 audio184831, AudioItem audioitem)
    {
        activity = audio184831;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(PlaylistResult trackresult)
    {
        Audio184831.access$3300(activity, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
