package com.mivorio.dev663676.app659629;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from a context's theme, for tinting the control bar to
 * match the toolbar.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The colour that the theme attribute attr holds (0 if unset). */
	public static int getAttrColor(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return a.getColor(0, 0);
		}
		finally
		{
			a.recycle();
		}
	}

	/** The resource id that the theme attribute attr refers to, 0 if unset. */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return a.getResourceId(0, 0);
		}
		finally
		{
			a.recycle();
		}
	}

	/** A context whose theme is context's theme with themeRes applied on top. */
	public static Context wrapTheme(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try
		{
			return a.getColor(0, Color.BLACK);
		}
		finally
		{
			a.recycle();
		}
	}

	/** The theme's secondary text colour, or fallback when the theme sets none. */
	public static int getSecondaryTextColor(Context context, int fallback)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try
		{
			return a.getColor(0, fallback);
		}
		finally
		{
			a.recycle();
		}
	}
}
