/*
 * Ends a failed track-info wait: closes the owner's dialog 3, then shows a long toast saying the
 * info could not be read.
 */
package com.mivorio.dev663676.app659629;

import android.widget.Toast;

final class Audio184810TrackInfoErrorHandler implements Runnable {

    final Audio184810 owner;

    Audio184810TrackInfoErrorHandler(Audio184810 audio184810) {
        owner = audio184810;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
