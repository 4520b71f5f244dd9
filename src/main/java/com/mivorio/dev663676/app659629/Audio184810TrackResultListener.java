/*
 * Passes a stream's loaded result to the owner's showStreamInfo together with this item. On error
 * it only records the url, and only for codes -3 and -1; any other code is ignored.
 */
package com.mivorio.dev663676.app659629;

final class Audio184810TrackResultListener implements InfoTask.InfoListener {

    final Audio184810 owner;
    final AudioItem item;

    Audio184810TrackResultListener(Audio184810 audio184810, AudioItem audioItem) {
        owner = audio184810;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(PlaylistResult result) {
        Audio184810.showStreamInfo(owner, item, result);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == -3 || code == -1) {
            owner.lastFailedUrl = url;
        }
    }

}
