package com.mivorio.dev663676.app659629;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service, which is not part of this build. The screens call it
 * where an ad would be shown or refreshed; this stand-in shows no ad and leaves the ad layout
 * empty.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/** Would load a content ad into layout; shows nothing. */
	public static void loadContentAd(Activity activity, LinearLayout layout)
	{
	}

	/** Would refresh the ads when the screen comes back; does nothing. */
	public static void refresh()
	{
	}
}
