/*
 * Opens one activity in Robolectric under a running DeviceHost, lays its window out at a fixed
 * pixel size, prints the texts of its title, list rows and control bar, then draws the decor view
 * into a PNG. The host is started first, pumped after setup and again after layout so posted work
 * can settle, and stopped in the finally block even when a step throws.
 */
package com.mivorio.dev663676.app659629;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: opens a screen in the Robolectric host as a user would, prints what it shows and
 * writes a screenshot. Run it with
 * mvn -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio184831]
 * (the first launcher screen by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen
{
	@Test
	public void open() throws Exception
	{
		DeviceHost host = DeviceHost.start();
		try
		{
			String screen = System.getProperty("screen", "");
			if (screen.isEmpty())
			{
				Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
				List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launcher, 0);
				// With no launcher activity in the package, get(0) throws and the test fails
				// before any screen opens.
				screen = entries.get(0).activityInfo.name;
			}
			// A bare class name such as Audio184831 gets the package prefix; any name containing a
			// dot is taken as fully qualified.
			if (!screen.contains("."))
				screen = host.app.getPackageName() + "." + screen;
			Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class)).setup().get();
			host.pump();
			View decor = activity.getWindow().getDecorView();
			// 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi, where one dp is two
			// pixels, so the bitmap below matches the screen.
			decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 720, 1280);
			host.pump();

			System.out.println("screen: " + activity.getClass().getSimpleName());
			// The screen must be an AppCompatActivity with a support action bar, or this line
			// throws.
			System.out.println("title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
			RecyclerView list = activity.findViewById(R.id.recycler);
			// Only rows the RecyclerView has laid out within the 1280-pixel height are its
			// children, so off-screen rows are not printed.
			for (int i = 0; i < list.getChildCount(); i++)
				System.out.println("row " + (i + 1) + ": " + texts(list.getChildAt(i)).trim());
			System.out.println("control bar: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));

			Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getPath());
		}
		finally
		{
			host.stop();
		}
	}

	/**
	 * An id missing from the screen yields an empty string, so the control bar line still prints.
	 */
	private static String text(Activity activity, int id)
	{
		TextView view = activity.findViewById(id);
		return view == null ? "" : view.getText().toString();
	}

	/**
	 * Walks the view tree depth first and joins every TextView's text with two trailing spaces;
	 * the caller trims the last ones.
	 */
	private static String texts(View view)
	{
		if (view instanceof TextView)
			return ((TextView) view).getText() + "  ";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
