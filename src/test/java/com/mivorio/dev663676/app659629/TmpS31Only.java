package com.mivorio.dev663676.app659629;

import android.app.Activity;
import java.util.Arrays;
import java.util.Collection;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

// Temporary (helper S31): ScreenJobsTest on Audio184831 only. Deleted when done.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TmpS31Only extends ScreenJobsTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { Audio184831.class } });
	}

	public TmpS31Only(Class<? extends Activity> screen)
	{
		super(screen);
	}
}
