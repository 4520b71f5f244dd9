package com.mivorio.dev663676.app659629;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the screen set its layout (the setContentView() hook),
 * then makes the layout's toolbar (R.id.toolbar) the action bar, with an up arrow when a parent
 * screen is reachable. Once the screen has started, it hands the toolbar colours to
 * onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Answers whether up navigation has somewhere to go: a parent is reachable when one of the
	 * screen's parent class names (getParentClassNamesArray) names a class other than the
	 * screen itself that can be loaded.
	 */
	static class ParentChecker
	{
		ParentChecker()
		{
		}

		/** The theme name is the screen's look; every look has the same parents. */
		boolean isReachable(Activity activity, String theme)
		{
			return getParentClass(activity) != null;
		}

		static Class<?> getParentClass(Activity activity)
		{
			if (!(activity instanceof MivorioActivity))
				return null;
			String[] names = ((MivorioActivity)activity).getParentClassNamesArray();
			if (names == null)
				return null;
			for (String name : names)
			{
				if (name == null || name.equals(activity.getClass().getName()))
					continue;
				try
				{
					return Class.forName(name);
				}
				catch (ClassNotFoundException e)
				{
					// Not part of this app: try the next parent.
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable())
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The ad service (a stand-in here) is ready at once: held-back ads load once the screen shows.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
					onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Posted, so that it reaches the screen after its own onStart has applied the theme
		// colours, as a palette computed in the background would.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isFinishing())
					deliverToolbarSwatch();
			}
		});
	}

	private void deliverToolbarSwatch()
	{
		int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		int textColor = themeRes != 0 ? ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeRes)) : -1;
		onToolbarSwatchReady(toolbarColor == 0 ? -1 : toolbarColor, textColor);
	}

	/** Sets the toolbar (action bar) title. */
	public void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Finishes the options menu after the screen has inflated its own entries. The screens ask
	 * for no common entries (addCommonItems false), and the app has none to add.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Class<?> parent = ParentChecker.getParentClass(this);
			if (parent != null)
			{
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** The screen's hook: sets its layout, which holds a Toolbar with id toolbar. */
	protected abstract void setContentView();

	/** The class names of the screens that up navigation may return to. */
	public abstract String[] getParentClassNamesArray();

	/** Whether up navigation is offered (see ParentChecker). */
	protected boolean isParentReachable()
	{
		return false;
	}

	/** Whether the layout's toolbar becomes the action bar. */
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/** Whether the screen colours the window itself; the base leaves the theme's colours. */
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/** Whether the screen shows the detail of one entry. */
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Called on the main thread once the toolbar colours are known: toolbarColor (colorPrimary)
	 * and textColor (the toolbar theme's text colour); -1 when a colour is not known.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
	}

	/** Screen name and kind for usage statistics. */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Called when ads that were held back may load; the screens then load their content ad. */
	public void onDelayedAdLoad()
	{
	}
}
