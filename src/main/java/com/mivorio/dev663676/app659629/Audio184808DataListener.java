package com.mivorio.dev663676.app659629;

final class Audio184808DataListener implements DataListener
{
	final Audio184808 audio;
	final AudioItem item;

	Audio184808DataListener ( Audio184808 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDataLoaded( TrackInfo info) 
	{
		// Remove the load progress dialog
		audio.removeDialog( 3 );

		// Now display the information dialog
		Audio184808.prepareInfoDialog( audio );

		audio.trackTitle = item.title;
		
		if (info != null)
		{
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		
		audio.trackComment = "";		
		audio.trackUrl = item.url;
	
		Audio184808.updateInfoDialog( audio );			
		audio.showTrackInfo = true;
		Audio184808.clearLoadingState( audio );
		// Show the track info dialog
		audio.showDialog( 2 );		
	}

	
}
