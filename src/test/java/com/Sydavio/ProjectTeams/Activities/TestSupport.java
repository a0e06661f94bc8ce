package com.Sydavio.ProjectTeams.Activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.Sydavio.ProjectTeams.R;

import org.robolectric.RuntimeEnvironment;

/** Helpers shared by the tests. */
public class TestSupport
{
	/** Points the app at an ID server (the stand-in is "localhost"). */
	public static void setServer(String server)
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(context.getString(R.string.prefNixServer), server).commit();
	}

	/** The next started activity of the given class, skipping others; null if there is none. */
	public static Intent nextStartedActivity(Activity activity, Class<? extends Activity> activityClass)
	{
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null)
		{
			if (intent.getComponent() != null && activityClass.getName().equals(intent.getComponent().getClassName()))
				return intent;
		}
		return null;
	}
}
