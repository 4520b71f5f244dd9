package com.mivorio.dev663676.app659629;

import android.widget.Toast;

final class TrackInfoErrorHandler
    implements Runnable
{

    final Audio184831 activity;

    TrackInfoErrorHandler(Audio184831 audio184831)
    {
        activity = audio184831;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
