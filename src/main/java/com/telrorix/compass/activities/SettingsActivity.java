package com.telrorix.compass.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.telrorix.compass.R;

/**
 * Shows the app's settings and keeps their summaries up to date.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Returns the summary text for the sharing URI preference.
     *
     * @param uri sharing uri to use
     * @return the URI itself, or the default summary if the URI is too short
     */
    private String sharingUriSummary(String uri) {
        // Values of one character or less, including the empty default, show the default summary.
        if (uri == null || uri.length() <= 1) {
            return getResources().getString(R.string.pref_sharing_uri_summ);
        } else {
            return uri;
        }
    }

    /**
     * Returns the text for the menu option related to the distress phone number.
     *
     * It returns either a default text or the emergency number entered.
     *
     * @param useDistressNumber this is false if the distress number is not used
     * @param distressNumber the emergency number entered by the user or null
     * @return a title keeping info about what number to call
     */
    private String distressNumberSummary(boolean useDistressNumber, String distressNumber) {
        // Shows the number only while its checkbox is on; a blank or whitespace-only number counts
        // as missing.
        if (!useDistressNumber || distressNumber == null || distressNumber.trim().length() <= 0) {
            return getResources().getString(R.string.pref_distress_number_summ);
        } else {
            return distressNumber;
        }
    }

    /** Shows a message explaining the distress call feature. */
    final void showDistressCallHelp() {
        Resources res = getResources();
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.pref_distress_call_title);
        // The help text gets the main activity title as its format argument.
        dlgAlert.setMessage(String.format(res.getString(R.string.message_distress_help),
                res.getString(R.string.title_activity_main)));
        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request 1001 here is the contact pick; a cancelled pick unchecks the box so it is
            // not left on without a number.
            case 1001: // Contact picked.
                if (resultCode == RESULT_OK) {
                    onContactPicked(intent);
                } else {
                    CheckBoxPreference usePhonePref =
                        (CheckBoxPreference) findPreference("pref_distress_use_number");
                    usePhonePref.setChecked(false);
                }
                break;
            default:
                break; // Unknown request...
        } // switch (requestCode)
    }

    /**
     * Extracts the phone number of the picked contact.
     *
     * @param data link into the ContactsProvider
     */
    private void onContactPicked(Intent data) {
        // Retrieve the phone from a content provider:
        Uri contactData = data.getData();
        // The last path segment is used as the phone row's _id in the query below.
        String phoneEntry = contactData.getLastPathSegment(); // Actually, the _ID;
        Cursor phonesCursor = getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // Query for the phone info.
                null,
                "_id=?", // ...that corresponds to this _ID.
                new String[] { phoneEntry },
                null);
        String number = null;
        try {
            // With no matching row the number stays null and is saved as null.
            if (phonesCursor.moveToFirst()) {
                number = phonesCursor.getString(
                        phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
        } finally {
            // Closed in finally so the cursor is released even if reading the column throws.
            phonesCursor.close();
        }
        saveDistressNumber(number);
        // The "number only" box depends on the number, so it is refreshed after saving.
        updateUseNumberOnlyState(number);
    }

    /** Shows the about dialog with clickable links. */
    final void showAboutDialog() {
        SpannableString messageText = new SpannableString(getText(R.string.message_about_cc));
        Linkify.addLinks(messageText, Linkify.ALL);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(messageText);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        // The message view exists only after show(); links become clickable only with this
        // movement method.
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).
                setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Saves the given number as the emergency number to call in case of distress.
     *
     * @param number the number to call
     */
    final void saveDistressNumber(String number) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // A null value removes the key, as SharedPreferences documents for putString.
        editor.putString("pref_distress_number", number);
        // commit() writes synchronously before the summary is refreshed.
        editor.commit();

        CheckBoxPreference useDistressNumberPref =
                (CheckBoxPreference) findPreference("pref_distress_use_number");
        // Set here because onSharedPreferenceChanged does not handle the number key.
        useDistressNumberPref.setSummary(distressNumberSummary(
                useDistressNumberPref.isChecked(), number));
    }

    /** Shows a warning about using only the preset number. */
    final void showPresetOnlyWarning() {
        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
        dlgAlert.setTitle(R.string.pref_distress_call_title);
        dlgAlert.setMessage(R.string.message_use_preset_only_warning);
        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.show();
    }

    /**
     * Sets the enabled/disabled state of the "User contact only" checkbox based on the existence
     * of the emergency phone number and the state of the distress service option.
     *
     * @param distressNumber if not-null or empty, this number will be called
     */
    final void updateUseNumberOnlyState(String distressNumber) {
        // Needs both a non-empty number and the running service; unlike distressNumberSummary, no
        // trim is applied here.
        boolean isEnabled = (distressNumber != null && distressNumber.length() > 0) &&
                ((CheckBoxPreference) findPreference("pref_distress_run_service")).isChecked();
        CheckBoxPreference useNumberOnlyPref  =
                (CheckBoxPreference) findPreference("pref_distress_use_number_only");
        useNumberOnlyPref.setEnabled(isEnabled);
    }

    /**
     * Called when the application preferences are loaded from the XML preferences file.
     *
     * <p>{@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // This activity is not a PortraitActivity, so it locks portrait itself.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no callbacks arrive while paused.
        PreferenceManager.getDefaultSharedPreferences(this).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Show the sharing URIs and keep them up-to-date.
        ListPreference sharingUriPref = (ListPreference) findPreference("pref_sharing_uri");
        String sharingUriValue = preferences.getString("pref_sharing_uri", "");
        sharingUriPref.setSummary(sharingUriSummary(sharingUriValue));

        // Click listeners are attached again on every resume.
        findPreference("pref_distress_help").setOnPreferenceClickListener(
                new SettingsPreferenceListener(this));

        // If the phone number is selected, ensure that it's updated in the summary.
        String distressNumber = preferences.getString("pref_distress_number", "");
        CheckBoxPreference runServicePref =
                (CheckBoxPreference) findPreference("pref_distress_run_service");
        runServicePref.setOnPreferenceClickListener(
                 new DistressNumberPreferenceListener(this, preferences));
        CheckBoxPreference distressNumberPref =
                (CheckBoxPreference) findPreference("pref_distress_use_number");
        // The number option can be used only while the distress service option is on.
        distressNumberPref.setEnabled(runServicePref.isChecked());
        distressNumberPref.setSummary(distressNumberSummary(
                distressNumberPref.isChecked(), distressNumber));
        distressNumberPref.setOnPreferenceClickListener(new UseNumberClickListener(this));

        // Settings: Enable the "emergency number only" checkbox if there is a valid number:
        CheckBoxPreference useNumberOnlyPref =
                (CheckBoxPreference) findPreference("pref_distress_use_number_only");
        DistressCheckboxListener distressHandler =
                new DistressCheckboxListener(this, useNumberOnlyPref);
        useNumberOnlyPref.setOnPreferenceClickListener(distressHandler);
        updateUseNumberOnlyState(distressNumber);

        // Registered after the summaries are set, so only later changes trigger callbacks.
        preferences.registerOnSharedPreferenceChangeListener(this);
        findPreference("pref_about_cc").setOnPreferenceClickListener(
                new PreferenceClickListener(this));
    }

    /**
     * Updates the summaries of the changed preferences.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two keys have summaries that follow their values; other keys are ignored.
        if (key.equals("pref_distress_use_number")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String numberValue = settings.getString("pref_distress_number", "");
            CheckBoxPreference distressUsageCheckbox = (CheckBoxPreference) findPreference(key);
            boolean numberEnabled = distressUsageCheckbox.isChecked();
            distressUsageCheckbox.setSummary(distressNumberSummary(numberEnabled, numberValue));
        } else if (key.equals("pref_sharing_uri")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String value = settings.getString("pref_sharing_uri", "");
            ListPreference list = (ListPreference) findPreference(key);
            list.setSummary(sharingUriSummary(value));
        }
    }
}
