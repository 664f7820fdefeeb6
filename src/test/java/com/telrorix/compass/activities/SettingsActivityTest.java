/*
 * Robolectric tests of SettingsActivity. They cover the rules that enable the distress-number
 * options, the contact picker's round trip under request code 1001, the help and about dialogs,
 * the list summaries and the share text. They also check the defaults the screen writes to shared
 * preferences under the keys the compass reads. click() taps a row as on screen, so a check box
 * toggles and its listeners run, and dialog() fetches the latest AlertDialog for inspection.
 */
package com.telrorix.compass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telrorix.compass.Phone.dialogMessage;
import static com.telrorix.compass.Phone.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.sharing.ShareTextBuilder;
import com.telrorix.compass.stubs.PhoneProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity = null;

    private CheckBoxPreference box(String key) {
        return (CheckBoxPreference) activity.findPreference(key);
    }

    /** A tap on a preference's row. */
    private void click(String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void distressNumberFromContactsWithItsEnablingRules() {
        PhoneProvider.registerAll();
        ContentValues phone = new ContentValues();
        phone.put("_id", 7);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+4915112345678");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);
        activity = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(box("pref_distress_run_service").isChecked());
        assertTrue(box("pref_distress_use_number").isEnabled());
        assertFalse(box("pref_distress_use_number_only").isEnabled()); // no number yet

        // Ticking the box starts the contact picker rather than storing a number.
        click("pref_distress_use_number");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        // The result names phone row 7. The activity reads its number, stores it, shows it as the
        // summary and enables the number-only option.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("+4915112345678", prefs().getString("pref_distress_number", null));
        assertEquals("+4915112345678", box("pref_distress_use_number").getSummary().toString());
        assertTrue(box("pref_distress_use_number_only").isEnabled());

        // The number-only option warns in a dialog what happens when the number is missing.
        click("pref_distress_use_number_only");
        assertEquals("Only the set number will get the distress message. If it is missing, no"
                + " message is sent.", dialogMessage());

        click("pref_distress_run_service"); // off: the number options follow
        assertFalse(box("pref_distress_use_number").isEnabled());
        assertFalse(box("pref_distress_use_number_only").isEnabled());
        // Turning the service back on re-enables the number option.
        click("pref_distress_run_service");
        assertTrue(box("pref_distress_use_number").isEnabled());

        click("pref_distress_use_number"); // unticked: no picker
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Ticking again opens the picker; cancelling it must untick the box and store false, not
        // leave it ticked with no number chosen.
        click("pref_distress_use_number");
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertFalse(box("pref_distress_use_number").isChecked());
        assertFalse(prefs().getBoolean("pref_distress_use_number", true));
    }

    @Test
    public void helpAndAbout() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        click("pref_distress_help");
        // The message itself is the failure text, so a mismatch shows the whole help string.
        assertTrue(dialogMessage(), dialogMessage().startsWith("While Compass's distress service"
                + " runs, press the power button four times within 5 seconds"));

        click("pref_about_cc");
        TextView message = (TextView) dialog().findViewById(android.R.id.message);
        // LinkMovementMethod makes the spans in the about text tappable; the first link must be
        // the OpenStreetMap one.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://www.openstreetmap.org", links[0].getURL());
    }

    @Test
    public void summariesAndTheStoredSettings() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        ListPreference sharing = (ListPreference) activity.findPreference("pref_sharing_uri");
        // The "-" value, meaning no map link, gets this summary.
        assertEquals("No map link is added", sharing.getSummary().toString());
        assertEquals("Pick a contact's number; without one the contact you talk to most gets the"
                + " message", box("pref_distress_use_number").getSummary().toString());

        // Any other value is shown as the summary, and the share text then ends with a link on
        // that host.
        sharing.setValue("maps.google.com");
        assertEquals("maps.google.com", sharing.getSummary().toString());
        // With no title the text has just the geo line, a blank line and the Google link, with
        // latitude and longitude joined by "+".
        assertEquals("geo:1.000000,2.000000\n\nhttps://maps.google.com/maps?q=1.000000+2.000000",
                ShareTextBuilder.buildShareText(activity, new PlaceRecord(1f, 2f, null), null));
        sharing.setValue("-");
        assertEquals("No map link is added", sharing.getSummary().toString());

        // The screen stores each setting, with its default, under the key the compass reads.
        assertEquals("m", prefs().getString("pref_display_units", null));
        assertEquals("vanilla", prefs().getString("pref_theme", null));
        assertFalse(prefs().getBoolean("pref_show_speed", true));
        // Each alert key defaults to true, and one tap stores false; the key is the failure
        // message, so the failing alert is named.
        for (String alert : new String[] {"waiting", "sensors", "calibration", "magnetic_range"}) {
            String key = "pref_show_" + alert + "_alert";
            assertTrue(key, prefs().getBoolean(key, false));
            click(key);
            assertFalse(key, prefs().getBoolean(key, true));
        }
    }
}
