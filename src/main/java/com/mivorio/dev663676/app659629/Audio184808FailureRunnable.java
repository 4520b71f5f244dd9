package com.mivorio.dev663676.app659629;

import android.widget.Toast;

final class Audio184808FailureRunnable implements Runnable
{
	final Audio184808 audio;
	
	Audio184808FailureRunnable( Audio184808 audio)
	{
		this.audio = audio;
	}

	public final void run() 
	{		
		// Remove the load progress dialog
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show(); 
	}
}
