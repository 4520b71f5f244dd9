/*
 * Listener for an InfoTask started for one track: a loaded result goes to the activity's
 * showStreamInfo for that item.
 */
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
    public final void onInfoLoaded(PlaylistResult result)
    {
        Audio184831.showStreamInfo(activity, item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // The URL is kept as lastFailedUrl only for codes -3 and -1; any other error code changes
        // nothing.
        if(code == -3 || code == -1)
            activity.lastFailedUrl = url;
    }
}
