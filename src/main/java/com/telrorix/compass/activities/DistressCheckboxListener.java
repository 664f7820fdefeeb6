/*
 * Preference click handler for a checkbox setting: when the checkbox reads as checked at click
 * time, it has the settings activity show its preset-only warning.
 */
package com.telrorix.compass.activities;

import android.preference.CheckBoxPreference;

class DistressCheckboxListener implements
                             android.preference.Preference.
                             OnPreferenceClickListener
{
    final SettingsActivity activity;
    final CheckBoxPreference preference;

    DistressCheckboxListener (
        SettingsActivity newActivity,
        CheckBoxPreference newPreference)
    {
        activity = newActivity;
        preference = newPreference;
    }

    /** This is a callback for the preference listeners. */
    @Override
    public boolean onPreferenceClick (
        android.preference.Preference givenPreference)
    {
        if (preference.isChecked ())
            activity.showPresetOnlyWarning ();

        // Returning false does not mark the click as consumed, so the preference's default click
        // handling still runs.
        return false;
    }
}
