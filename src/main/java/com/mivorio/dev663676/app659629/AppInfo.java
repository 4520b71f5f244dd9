package com.mivorio.dev663676.app659629;

import android.content.Context;

/**
 * The app's own name, as the screens use it in "listening to ..." texts when nothing is
 * playing.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/** The string resource of the app's label (the manifest's android:label). */
	public static int getAppNameResId(Context context)
	{
		int labelRes = context.getApplicationInfo().labelRes;
		return labelRes != 0 ? labelRes : R.string.app_name;
	}

	/** The text of the label resource that getAppNameResId returned. */
	public static String getAppName(Context context, int res)
	{
		return context.getString(res);
	}
}
