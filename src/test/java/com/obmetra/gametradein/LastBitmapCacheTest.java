/*
 * Exercises LastBitmapCache's static store, which holds one bitmap per URL. Setting a bitmap
 * returns the one it replaces. Clearing by prefix drops only the URLs that start with that prefix,
 * and the no-argument clear drops all of them. The test also checks that the loading and
 * not-available placeholders are decoded from the app's resources, and that the loading
 * placeholder is the same instance on every call.
 */
package com.obmetra.gametradein;

import android.graphics.Bitmap;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LastBitmapCacheTest
{
	@Test
	public void keepsLastBitmapPerRootAndClearsByPrefix()
	{
		Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Bitmap second = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		Bitmap other = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
		assertNull(LastBitmapCache.setBitmap("http://cam1/a", first));
		// A second set on the same URL hands back the first bitmap it replaced.
		assertSame(first, LastBitmapCache.setBitmap("http://cam1/a", second));
		LastBitmapCache.setBitmap("http://cam1/b", first);
		LastBitmapCache.setBitmap("http://cam2/a", other);
		assertSame(second, LastBitmapCache.getLastBitmap("http://cam1/a"));

		// A prefix match: both cam1 URLs are dropped and the cam2 entry stays.
		LastBitmapCache.clearCache("http://cam1/");
		assertNull(LastBitmapCache.getLastBitmap("http://cam1/a"));
		assertNull(LastBitmapCache.getLastBitmap("http://cam1/b"));
		assertSame(other, LastBitmapCache.getLastBitmap("http://cam2/a"));

		// The no-argument clear empties the store, so nothing set here is left for later tests.
		LastBitmapCache.clearCache();
		assertNull(LastBitmapCache.getLastBitmap("http://cam2/a"));
	}

	@Test
	public void placeholdersDecodeFromTheDrawables()
	{
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		Bitmap loading = LastBitmapCache.getBitmapLoading(resources);
		Bitmap notAvailable = LastBitmapCache.getBitmapNotAvailable(resources);
		// A second call returns the same instance, so the placeholder is decoded once and kept.
		assertSame(loading, LastBitmapCache.getBitmapLoading(resources));
		assertEquals(64, loading.getWidth());
		// Each placeholder's pixel is checked against a different colour, which shows that each
		// came from its own drawable rather than from one shared image.
		assertEquals(0xFFFFC107, loading.getPixel(10, 10));
		assertEquals(0xFFC62828, notAvailable.getPixel(10, 10));
	}
}
