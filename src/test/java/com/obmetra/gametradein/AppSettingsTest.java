/*
 * Checks that AppSettings keeps its first-launch flag and default email in the app's default
 * shared preferences across a reload. It also checks that saving a null email removes the stored
 * key, so a reload reads null. The version number must come from the installed package, or be "?"
 * when the package is not found.
 */
package com.obmetra.gametradein;

import android.content.Context;
import android.content.ContextWrapper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
	@Test
	public void savedSettingsReloadAndNullEmailRemovesKey()
	{
		Context context = RuntimeEnvironment.getApplication();
		AppSettings settings = AppSettings.loadSharedPreferences(context);
		// An empty store gives first launch true and no email.
		assertTrue(settings.getFirstLaunch());
		assertNull(settings.getDefaultEmail());

		settings.setFirstLaunch(false);
		settings.setDefaultEmail("me@example.com");
		settings.saveToSharedPreferences();
		AppSettings reloaded = AppSettings.loadSharedPreferences(context);
		assertFalse(reloaded.getFirstLaunch());
		assertEquals("me@example.com", reloaded.getDefaultEmail());

		reloaded.setDefaultEmail(null);
		reloaded.saveToSharedPreferences();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("defaultEmail"));
		// settings was loaded before the email was removed and still held the old address, so null
		// here shows that reloadSettings rereads the store rather than keeping its cached value.
		settings.reloadSettings();
		assertNull(settings.getDefaultEmail());
	}

	@Test
	public void versionNumberComesFromManifestOrIsUnknown()
	{
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("1.0", AppSettings.getVersionNumber(context));
		// Reports a package name the package manager does not know, so the version lookup fails
		// and the fallback text is returned.
		Context unknown = new ContextWrapper(context)
		{
			@Override
			public String getPackageName()
			{
				return "com.obmetra.not.installed";
			}
		};
		assertEquals("?", AppSettings.getVersionNumber(unknown));
	}
}
