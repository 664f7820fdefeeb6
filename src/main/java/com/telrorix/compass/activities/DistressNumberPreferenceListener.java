/*
 * Preference click handler that keeps the use-number checkbox in step with the clicked checkbox,
 * then passes the stored distress number to the settings activity.
 */
package com.telrorix.compass.activities;

import android.preference.CheckBoxPreference;

class DistressNumberPreferenceListener implements
                             android.preference.Preference.
                             OnPreferenceClickListener
{
    final SettingsActivity activity;
    final android.content.SharedPreferences preferences;

    DistressNumberPreferenceListener (
        SettingsActivity newActivity,
        android.content.SharedPreferences newPreferences)
    {
        activity = newActivity;
        preferences = newPreferences;
    }

    /** This is a callback for the preference listeners. */
    @Override
    public boolean onPreferenceClick (
        android.preference.Preference preference)
    {
        // Requires a CheckBoxPreference under this key on the activity's screen, or the cast or
        // the following call throws.
        CheckBoxPreference callBox = (CheckBoxPreference)
            activity.findPreference ("pref_distress_use_number");

        // The clicked preference is cast too, so this listener only fits checkbox preferences;
        // unchecking it disables the use-number box.
        callBox.setEnabled
            (((CheckBoxPreference) preference).isChecked ());

        // An unset number arrives as an empty string rather than null.
        activity.updateUseNumberOnlyState (preferences.getString
                                   ("pref_distress_number", ""));

        return false;
    }

}
