/*
 * Runnable that, when run, closes the activity's progress dialog and shows a long toast saying the
 * track info could not be fetched.
 */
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
        activity.removeDialog(Audio184831.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
