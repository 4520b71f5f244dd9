package com.mivorio.dev663676.app659629;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test host: the device's managed dialogs. Robolectric's ShadowActivity keeps showDialog's dialogs
 * in a map of its own, and its removeDialog forgets a dialog without dismissing it, so a removed
 * progress dialog stays on screen, and no managed dialog is saved or restored across recreation.
 * This shadow lets the platform's own Activity code run for showDialog, dismissDialog and
 * removeDialog, as on a device.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return Shadow.directlyOn(activity, Activity.class, "showDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
	}

	@Implementation
	protected void showDialog(int id)
	{
		Shadow.directlyOn(activity, Activity.class, "showDialog", ClassParameter.from(int.class, id));
	}

	@Implementation
	protected void dismissDialog(int id)
	{
		Shadow.directlyOn(activity, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
	}

	@Implementation
	protected void removeDialog(int id)
	{
		Shadow.directlyOn(activity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
	}
}
