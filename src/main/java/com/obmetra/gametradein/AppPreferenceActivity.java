/*
 * Shows a preference screen for the default email. The value is seeded from AppSettings in
 * onCreate and written back through AppSettings when back is pressed or the activity pauses. The
 * preference summary mirrors the current value, so the entered address is visible without opening
 * the editor.
 */
package com.obmetra.gametradein;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

/**
 * Screen for the default email. The value is copied into AppSettings and saved when the screen
 * is left.
 */
public class AppPreferenceActivity extends PreferenceActivity

{
    /**
     * Key of the EditTextPreference. It must match the key in the app_preferences XML, because
     * findPreference looks the preference up by it and onCreate uses the result directly.
     */
    private final static String PREFERENCE_DEFAULT_EMAIL = "general_default_email";

    public static Intent createIntent(Context context)
    {
        Intent i = new Intent(context, AppPreferenceActivity.class);
        return i;
    }

    private AppSettings _settings;

    private EditTextPreference _prefDefaultEmail;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.app_preferences);

        _settings = AppSettings.loadSharedPreferences(this);

        _prefDefaultEmail = (EditTextPreference)findPreference(PREFERENCE_DEFAULT_EMAIL);
        _prefDefaultEmail.setText(_settings.getDefaultEmail());
        _prefDefaultEmail.setSummary(_settings.getDefaultEmail());
        // Returning true accepts the edit so that it is stored. The summary is refreshed here so
        // that it follows the new text.
        _prefDefaultEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(newValue.toString());
                return true;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saves before super.onPause so the value is committed whenever the screen is left,
        // including ways out that do not pass through onKeyDown.
        saveSettings();
        super.onPause();
    }

    private void saveSettings()
    {
        // Reads the preference's current text, which includes any accepted edit, and commits it
        // through AppSettings.
        String strDefaultEmail = _prefDefaultEmail.getText();
        _settings.setDefaultEmail(strDefaultEmail);

        _settings.saveToSharedPreferences();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back saves here, and onPause then saves the same values again.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            saveSettings();

        return super.onKeyDown(keyCode, event);
    }
}
