/*
 * Starts a contact picker for phone numbers when the settings checkbox it listens to is ticked,
 * and hands the picked number back to SettingsActivity.
 */
package com.telrorix.compass.activities;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.provider.ContactsContract;

class UseNumberClickListener implements
                             android.preference.Preference.
                             OnPreferenceClickListener
{
    final SettingsActivity activity;

    UseNumberClickListener (SettingsActivity newActivity)
    {
        activity = newActivity;
    }

    /** This is a callback for the preference listeners. */
    @Override
    public boolean onPreferenceClick (
        android.preference.Preference preference)
    {
        // A ticked box asks for a phone number; onActivityResult handles request 1001.
        if (((CheckBoxPreference) preference).isChecked ())
        {
            Intent picker = new Intent (Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            activity.startActivityForResult (picker, 1001);
        }

        // Returning false leaves the click unconsumed, so the preference's own click handling goes
        // on after this listener.
        return false;
    }
}
