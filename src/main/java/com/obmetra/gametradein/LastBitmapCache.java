/*
 * Process-wide static store of bitmaps. Two placeholder images are each decoded once, on first
 * request. A concurrent map holds the last bitmap stored under each URL key. Entries stay until
 * they are replaced or removed by one of the clearCache methods.
 */
package com.obmetra.gametradein;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LastBitmapCache
{
    /**
     * Keys are the strUrlRoot strings that callers pass; each key holds only the latest bitmap
     * stored for it.
     */
    static ConcurrentHashMap<String, Bitmap> g_cache = new ConcurrentHashMap<String, Bitmap>();

    static volatile Bitmap g_bitmapLoading;

    /**
     * Double-checked lazy decode. The volatile field lets later calls skip the lock once it is
     * set, and the second check inside the lock keeps two threads from both decoding. The
     * Resources of the first caller to get the lock are the ones used.
     */
    public static Bitmap getBitmapLoading(Resources resources)
    {
        if (g_bitmapLoading == null)
        {
            synchronized (LastBitmapCache.class)
            {
                if (g_bitmapLoading == null)
                {
                    g_bitmapLoading = BitmapFactory.decodeResource(resources,
                            R.drawable.loading);
                }
            }
        }
        return g_bitmapLoading;
    }

    static volatile Bitmap g_bitmapNotAvailable;

    /**
     * Same lazy pattern, for the not-available placeholder.
     */
    public static Bitmap getBitmapNotAvailable(Resources resources)
    {
        if (g_bitmapNotAvailable == null)
        {
            synchronized (LastBitmapCache.class)
            {
                if (g_bitmapNotAvailable == null)
                {
                    g_bitmapNotAvailable = BitmapFactory.decodeResource(resources,
                            R.drawable.not_available);
                }
            }
        }
        return g_bitmapNotAvailable;
    }

    /**
     * Replaces any bitmap under this key and returns the previous one, or null if there was none.
     * ConcurrentHashMap throws NullPointerException for a null key or image.
     */
    public static Bitmap setBitmap(String strUrlRoot, Bitmap image)
    {
        return g_cache.put(strUrlRoot, image);
    }

    public static Bitmap getLastBitmap(String strUrlRoot)
    {
        Bitmap output = g_cache.get(strUrlRoot);
        return output;
    }

    public static void clearCache(String strUrlStartsWith)
    {
        List<String> remove = new ArrayList<String>();
        for (String key : g_cache.keySet())
        {
            if (key.startsWith(strUrlStartsWith))
                remove.add(key);
        }

        for (String key : remove)
            g_cache.remove(key);
    }

    public static void clearCache()
    {
        g_cache.clear();
    }
}
