/*
 * Drives DistressCallService through MainActivity and on its own: screen off/on broadcasts arm it,
 * three strong accelerometer readings start a call, and the first fix accurate enough sends the
 * SOS SMS. State is read from the notification icon, the vibrator pattern, the static isCalling
 * flag, the shadow SmsManager's last message and the sent folder. Preferences set beforehand
 * choose the recipient: a set number, or else the call log.
 */
package com.telrorix.compass.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telrorix.compass.Phone.prefs;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.view.View;

import com.telrorix.compass.Phone;
import com.telrorix.compass.R;
import com.telrorix.compass.stubs.PhoneProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class DistressCallServiceTest {
    /**
     * Expected body for a fix at 52.52, 13.40: "SOS", a six-decimal geo URI, then a fixed plea.
     */
    private static final String SOS = "SOS geo:52.520000,13.400000 I need help! This is my location.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main = null;
    private DistressCallService service = null;

    @Before
    public void setUp() {
        PhoneProvider.registerAll();
        // Without this sensor, getDefaultSensor in Phone.sendSensor would find no accelerometer to
        // send from.
        Phone.addSensors(Sensor.TYPE_ACCELEROMETER);
        // infoDialog is static and outlives a test, so it is cleared before each one.
        MainViews.infoDialog = null;
        // The default SmsManager is shared, so an earlier test's message would otherwise satisfy
        // lastSms.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Phone.close destroys the compass and waits just over a second so its task ends
            // before the next test.
            Phone.close(main);
        }
    }

    /** Opens the compass, which starts the service as the phone would. */
    private void openCompass() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The compass only asks to start the service; its recorded intent is used to create and
        // start the service by hand.
        service = Robolectric.buildService(DistressCallService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    private int notificationIcon() {
        NotificationManager manager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's notification has id 1; its icon tells unarmed, armed and calling apart.
        return shadowOf(manager).getNotification(1).icon;
    }

    private long[] vibration() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
    }

    private static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** Four presses of the power button, then three hard shakes. */
    private void armAndShake() {
        for (int press = 0; press < 4; press++) {
            // Even presses send SCREEN_OFF and odd ones SCREEN_ON, giving off, on, off, on, 50 ms
            // apart.
            app.sendBroadcast(new Intent(press % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            Phone.runFor(50);
        }
        assertEquals(R.drawable.distress_icon_armed, notificationIcon());
        assertArrayEquals(DistressCallService.VIBRATE_SHORT, vibration());
        for (int shake = 0; shake < 3; shake++) {
            // 20 sideways on x over gravity on z is the hard shake; all three share one timestamp,
            // as sendSensor does not advance it.
            Phone.sendSensor(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
                    20f, 5f, 9.81f);
        }
        assertTrue(DistressCallService.isCalling);
        assertEquals(R.drawable.distress_icon_calling, notificationIcon());
        assertArrayEquals(DistressCallService.VIBRATE_LONG, vibration());
    }

    @Test
    public void gestureAndShakeSendTheSosSmsWithTheFirstGoodFix() {
        prefs().edit().putBoolean("pref_distress_use_number", true)
                .putString("pref_distress_number", "+4915100000001").commit();
        openCompass();
        assertEquals(R.drawable.distress_icon_unarmed, notificationIcon());
        armAndShake();
        // Gives the compass's once-a-second task time to notice the call and switch the screen.
        Phone.runFor(1500);
        MainActivity compass = main.get();
        assertEquals("Distress call", compass.getTitle().toString());
        assertEquals(View.VISIBLE, compass.findViewById(R.id.distress_cancel_button).getVisibility());
        assertEquals(View.INVISIBLE, compass.findViewById(R.id.compass_arrow).getVisibility());

        // Accuracy 10 m and no bearing; this first good fix is the one that sends.
        Phone.fix(52.52, 13.40, 10f, -1f, 0f);
        assertEquals("+4915100000001", lastSms().getDestinationAddress());
        assertEquals(SOS, lastSms().getText());
        Cursor sent = app.getContentResolver().query(Uri.parse("content://sms/sent"),
                new String[] {"address", "body"}, null, null, null);
        // One row in the sent folder shows the message is recorded once as well as sent.
        assertEquals(1, sent.getCount());
        sent.moveToFirst();
        assertEquals("+4915100000001", sent.getString(0));
        assertEquals(SOS, sent.getString(1));
        sent.close();
        assertArrayEquals(DistressCallService.VIBRATE_SOS, vibration());
        // Sending ends the call, so the flag clears and the icon returns to unarmed.
        assertFalse(DistressCallService.isCalling);
        assertEquals(R.drawable.distress_icon_unarmed, notificationIcon());
    }

    @Test
    public void cancelButtonEndsTheCallAndTheSettingStopsTheService() {
        openCompass();
        armAndShake();
        Phone.runFor(1500);
        MainActivity compass = main.get();
        compass.findViewById(R.id.distress_cancel_button).performClick();
        Phone.runFor(1500);
        assertFalse(DistressCallService.isCalling);
        assertEquals(R.drawable.distress_icon_unarmed, notificationIcon());
        assertEquals("No direction available", compass.getTitle().toString());
        assertEquals(View.INVISIBLE, compass.findViewById(R.id.distress_cancel_button).getVisibility());
        assertEquals(View.VISIBLE, compass.findViewById(R.id.compass_arrow).getVisibility());
        Phone.fix(52.52, 13.40, 10f, -1f, 0f);
        // With the call cancelled, a later good fix sends nothing.
        assertNull(lastSms());

        prefs().edit().putBoolean("pref_distress_run_service", false).commit();
        // Resuming picks up the switched-off setting, which stops the service.
        main.pause().resume();
        assertEquals(DistressCallService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void call(String number, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    @Test
    public void recipientAndAccuracyRules() {
        call("+111", 1000, 60);
        call("+222", 2000, 120);
        // +111 totals 60 + 100 = 160 s against 120 s for +222.
        call("+111", 3000, 100); // +111 talked longest in all
        // Built without the compass, so calls are started by hand with startDistressCall.
        service = Robolectric.buildService(DistressCallService.class).create().get();

        service.startDistressCall();
        Phone.fix(52.50, 13.40, 80f, -1f, 0f); // worse than 50 m: ignored
        assertNull(lastSms());
        // 50 m is accepted, so the limit includes 50 itself.
        Phone.fix(52.52, 13.40, 50f, -1f, 0f);
        assertEquals("+111", lastSms().getDestinationAddress());

        prefs().edit().putBoolean("pref_distress_use_number", true)
                .putString("pref_distress_number", "+999").commit();
        service.startDistressCall();
        Phone.fix(52.53, 13.40, 5f, -1f, 0f);
        // Once pref_distress_use_number is on, the set number wins over the call log.
        assertEquals("+999", lastSms().getDestinationAddress());

        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        prefs().edit().putBoolean("pref_distress_use_number", false)
                .putBoolean("pref_distress_use_number_only", true).commit();
        service.startDistressCall();
        Phone.fix(52.54, 13.40, 5f, -1f, 0f);
        assertNull(lastSms()); // only the set number, and there is none
        // With no recipient the call stays open.
        assertTrue(DistressCallService.isCalling);
    }
}
