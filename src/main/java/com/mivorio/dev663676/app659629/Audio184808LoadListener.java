package com.mivorio.dev663676.app659629;

final class Audio184808LoadListener implements ItemLoader.LoadListener
{
	final Audio184808 audio;
	final AudioItem item;
	
	Audio184808LoadListener ( Audio184808 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded ( PlaylistResult result )
	{
		audio.onItemLoaded ( item, result );
	}

	@Override
	public final void onError( String message, int error )
	{
		// Keep the message only for these error codes
		if ( error == -3 ||
			error == -1 )
			audio.loadErrorMessage = message;
	}
}
