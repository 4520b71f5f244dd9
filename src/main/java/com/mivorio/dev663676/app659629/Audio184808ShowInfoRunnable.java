package com.mivorio.dev663676.app659629;

final class Audio184808ShowInfoRunnable implements Runnable
{
	final Audio184808 audio;
	final AudioItem item;

	Audio184808ShowInfoRunnable( Audio184808 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	public final void run() 
	{		
		// Remove the load progress dialog
		audio.removeDialog( 3 );
	
		// Now display the information dialog
		Audio184808.prepareInfoDialog( audio );
		
		Audio184808.clearLoadingState( audio );
				
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;		
		Audio184808.updateInfoDialog( audio );
		audio.showTrackInfo = true;
		// Show the track info dialog
		audio.showDialog( 2 );
	}
}
