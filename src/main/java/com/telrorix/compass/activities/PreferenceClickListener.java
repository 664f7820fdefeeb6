/*
 * Preference click handler that opens the settings activity's about dialog and returns false, so
 * the click is not reported as consumed and default handling still runs.
 */
package com.telrorix.compass.activities;

import android.preference.Preference;

class PreferenceClickListener implements Preference.OnPreferenceClickListener
{
    final SettingsActivity activity;

    PreferenceClickListener (SettingsActivity newActivity)
    {
        activity = newActivity;
    }

    /** This is a callback for the preference listeners. */
    @Override
    public boolean onPreferenceClick
        (Preference preference)
    {
        activity.showAboutDialog ();

        return false;
    }

}
