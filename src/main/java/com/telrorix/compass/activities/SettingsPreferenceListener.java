/*
 * Preference click handler that has the settings activity show its distress call help, returning
 * false so the click is not marked consumed and normal preference handling continues.
 */
package com.telrorix.compass.activities;

import android.preference.Preference;

class SettingsPreferenceListener implements Preference.OnPreferenceClickListener
{
    final SettingsActivity activity;

    SettingsPreferenceListener (SettingsActivity newActivity)
    {
        activity = newActivity;
    }

    /** This is a callback for preference listeners. */
    @Override
    public boolean onPreferenceClick  (Preference preference)
    {
        activity.showDistressCallHelp();
        return false;
    }

}
