package com.mivorio.dev663676.app659629;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class TmpH5BaseCheck
{
	public static class Screen extends MivorioActivity
	{
		int swatch = 5, text = 5;
		@Override protected void setContentView() { setContentView(R.layout.audio_main); }
		@Override public String[] getParentClassNamesArray() { return new String[] { "no.such.Cls", getClass().getName(), "com.mivorio.dev663676.app659629.PlaylistAdapter" }; }
		@Override protected boolean isParentReachable() { return new MivorioActivity.ParentChecker().isReachable(this, "material"); }
		@Override protected String getActivityTitleForAnalytics() { return "t"; }
		@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
		@Override protected void onToolbarSwatchReady(int a, int b) { swatch = a; text = b; }
		@Override public void onCreate(android.os.Bundle b) { super.onCreate(b); assertNotNull(findViewById(R.id.recycler)); setToolbarTitle(R.string.Audio184808_activity_title); }
	}

	@Test
	public void base()
	{
		Screen s = Robolectric.buildActivity(Screen.class).setup().get();
		ActionBar ab = s.getSupportActionBar();
		assertNotNull(ab);
		assertEquals("Audio 184808", ab.getTitle().toString());
		assertTrue((ab.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		System.out.println("swatch " + Integer.toHexString(s.swatch) + " text " + Integer.toHexString(s.text));
		android.support.v7.widget.Toolbar tb = s.findViewById(R.id.toolbar);
		System.out.println("toolbar title " + tb.getTitle());
		assertTrue(s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent next = Shadows.shadowOf(s).getNextStartedActivity();
		System.out.println("up -> " + next);
		assertTrue(s.isFinishing());
		s.getMenuInflater();
		android.view.Menu m = new org.robolectric.fakes.RoboMenu(s);
		System.out.println("menu " + s.onCreateOptionsMenu(s.getMenuInflater(), m, false));
	}
}
