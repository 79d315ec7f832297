/*
 * Keeps the app's settings in memory and syncs them with the default SharedPreferences. The
 * constructor loads them, the setters change only the in-memory copy, and saveToSharedPreferences
 * writes every field back in one commit. Callers must save explicitly for setter changes to
 * persist. The class also provides a currency format and reads the app's version name.
 */
package com.obmetra.gametradein;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DecimalFormat;

public class AppSettings
{
    public static final String TAG = AppSettings.class.getSimpleName();

    public static final String SHARED_PREFS_NAME = "SharedPrefs";

    /**
     * Formats amounts with a dollar sign and exactly two decimals, so 5 becomes "$5.00".
     */
    public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$0.00");

    /**
     * The store that reloadSettings reads and saveToSharedPreferences writes.
     */
    SharedPreferences _prefs;

    Boolean _bFirstLaunch;

    private static final String KEY_FIRST_LAUNCH = "firstLaunch";

    String _strDefaultEmail;
    private static final String KEY_DEFAULT_EMAIL = "defaultEmail";

    AppSettings(SharedPreferences prefs)
    {
        _prefs = prefs;
        reloadSettings();
    }

    public void reloadSettings()
    {
        // A missing first-launch key defaults to true, and a missing email defaults to null.
        _bFirstLaunch = _prefs.getBoolean(KEY_FIRST_LAUNCH, true);
        _strDefaultEmail = _prefs.getString(KEY_DEFAULT_EMAIL, null);
    }

    public static AppSettings loadSharedPreferences(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AppSettings output = new AppSettings(prefs);
        return output;
    }

    public void saveToSharedPreferences()
    {
        SharedPreferences.Editor editor = _prefs.edit();

        // putBoolean unboxes _bFirstLaunch, so setFirstLaunch must not be given null before a
        // save.
        editor.putBoolean(KEY_FIRST_LAUNCH, _bFirstLaunch);
        editor.putString(KEY_DEFAULT_EMAIL, _strDefaultEmail);

        // commit writes synchronously before returning.
        editor.commit();
    }

    public Boolean getFirstLaunch()
    {
        return _bFirstLaunch;
    }

    public void setFirstLaunch(Boolean value)
    {
        _bFirstLaunch = value;
    }

    public String getDefaultEmail()
    {
        return _strDefaultEmail;
    }

    public void setDefaultEmail(String value)
    {
        _strDefaultEmail = value;
    }

    static final String UNKNOWN_VERSION = "?";

    /**
     * Returns this package's versionName, or "?" if the package lookup throws
     * NameNotFoundException.
     */
    public static String getVersionNumber(Context context)
    {
        String version = UNKNOWN_VERSION;
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "Package name not found", e);
        }
        return version;
    }

}
