/*
 * Runs as a foreground service that watches the accelerometer and, when shakeDetector reports
 * panic, waits for an accurate location fix and texts it to a chosen recipient. The int state
 * drives it: 0 idle, 1 armed with accelerometer listening, 2 calling with location listening. arm,
 * disarm, startDistressCall and cancelDistressCall move between these and refresh the ongoing
 * notification, whose icon and text follow state. The recipient is the number returned by
 * recipientChooser.getNumber, given the configured distress number and, unless number-only mode is
 * set, the call log through CalleeLookup. Receivers registered in onCreate handle screen on/off
 * and the cancel and update broadcasts and are unregistered in onDestroy.
 */
package com.telrorix.compass.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.sharing.ShareTextBuilder;
import com.telrorix.compass.jni.CalleeLookup;
import com.telrorix.compass.jni.Distress;
import com.telrorix.compass.jni.Dynamo;
import com.telrorix.compass.phone.CallLogEntry;
import com.telrorix.compass.phone.CallLogReader;
import com.telrorix.compass.phone.PhoneSensors;
import com.telrorix.compass.phone.ScreenStateReceiver;
import com.telrorix.compass.phone.ServiceEventReceiver;
import com.telrorix.compass.phone.ServiceRestartReceiver;

import java.util.Iterator;

public class DistressCallService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
															SensorEventListener, LocationListener {
	
	/**
	 * cancelReceiver listens for ACTION_CANCEL and updateReceiver for ACTION_UPDATE; both are
	 * plain broadcast action strings.
	 */
	public static String ACTION_CANCEL = "com.telrorix.compass.activities.DistressCallService.CANCEL_DISTRESS";
	public static String ACTION_UPDATE = "com.telrorix.compass.activities.DistressCallService.UPDATE";
	/**
	 * Vibrator patterns alternate off and on times in milliseconds, starting with a delay; SOS
	 * gives three 200 ms pulses split by 500 ms pauses, and each pattern plays once because repeat
	 * is -1.
	 */
	public static long[] VIBRATE_SHORT = {0, 200, 0};
	public static long[] VIBRATE_LONG = {0, 1000, 0};
	public static long[] VIBRATE_SOS = {0, 200, 500, 200, 500, 200, 0};
	/**
	 * Static flag readable from other classes: true from a started distress call until
	 * cancelDistressCall, and reset to false whenever the service is created.
	 */
	public static boolean isCalling = false;
	
	/**
	 * 0 idle, 1 armed, 2 calling; buildNotification maps each value to an icon.
	 */
	private int state = 0;
	private Dynamo recipientChooser = new Dynamo();
	private PhoneSensors sensorTracker = null;
	private final Distress shakeDetector = new Distress();
	private SharedPreferences prefs = null;
	
	private final ScreenStateReceiver screenReceiver = new ScreenStateReceiver(this, shakeDetector);
	private final ServiceEventReceiver cancelReceiver = new ServiceEventReceiver(this);
	private final ServiceRestartReceiver updateReceiver = new ServiceRestartReceiver(this);
	
	private NotificationManager notificationManager = null;
	
	private String buildMessage(Location location) {
		// The fix is wrapped in a PlaceRecord titled with the SOS text and formatted by
		// ShareTextBuilder together with the appended SOS string.
		return ShareTextBuilder.buildShareText(this, new PlaceRecord(location, getResources().getString(R.string.sos_sms_text)), getResources().getString(R.string.sos_sms_append));
	}
	
	/**
	 * Sends without sent or delivery callbacks, then inserts the message into the sent-SMS
	 * provider so it shows in the messaging history.
	 */
	private void sendSms(String number, String message) {
		SmsManager sms = SmsManager.getDefault();				
		sms.sendTextMessage(number, null, message, null, null);
		
		ContentValues values = new ContentValues();
		values.put("address", number);
		values.put("body", message);
		getContentResolver().insert(Uri.parse("content://sms/sent"), values);	
	}
	
	private synchronized boolean trySendAlert(Location location) {
		String number = getDistressNumber();
		boolean useNumberOnly = prefs.getBoolean("pref_distress_use_number_only", false);
		
		// With number-only mode and no usable configured number there is no recipient; the false
		// result leaves state at calling, so onLocationChanged tries again on the next fix.
		if (number == null && useNumberOnly == true)
			return false;
		
		CalleeLookup calleeLookup = null;
		// Otherwise the call log is fed to CalleeLookup, and recipientChooser chooses a recipient
		// from it together with the configured number, which may be null.
		if (useNumberOnly == false) {
			calleeLookup = new CalleeLookup();
			
			Iterator it = new CallLogReader(getBaseContext()).getCallLog().iterator();			
			
			while (it.hasNext()) {
				
				CallLogEntry entry = (CallLogEntry)it.next();
				
				calleeLookup.pushCall(entry.number, entry.name, entry.date, entry.duration);
			}
		}
		
		// The configured number may be null, and calleeLookup is null in number-only mode.
		String recipientNumber = recipientChooser.getNumber(number, calleeLookup);
		
		if (calleeLookup != null)
			calleeLookup.close();
		
		// No recipient chosen means no SMS; state stays at calling and a later fix retries.
		if (recipientNumber == null)
			return false;
		
		String text = buildMessage(location);
		sendSms(recipientNumber, text);		
		
		// recipientChooser is advanced only after an SMS was actually sent.
		recipientChooser.next();
		
		return true;
	}
	
	private Notification buildNotification() {
		Intent ui = new Intent(this, MainActivity.class);
		ui.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Tapping the notification brings MainActivity up, reusing it when it is already on top.
		PendingIntent pui = PendingIntent.getActivity(this, 0, ui, 0);
		
		String name = getResources().getString(R.string.app_name);
		String description = getResources().getString(R.string.alert_distress_call_ready);
		int icon = R.drawable.distress_icon_unarmed;
		
		// Armed changes only the icon; calling also swaps in the distress-call text.
		if (state == 1) {
			icon = R.drawable.distress_icon_armed;
		}
		else if (state == 2) {
			icon = R.drawable.distress_icon_calling;
			description = getResources().getString(R.string.alert_distress_call);
		}
		
		Notification notification = new Notification(icon, description, System.currentTimeMillis());
			
		// An ongoing event cannot be swiped away while the service runs.
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		
		notification.setLatestEventInfo(this, name, description, pui);
		
		return notification;
	}
	
	private void updateNotification() {
		// Id 1 is shared with startForeground and the cancel in onDestroy, so each update replaces
		// the foreground notification.
		notificationManager.notify(1, buildNotification());		
	}
	
	private void registerReceivers() {
		// screenReceiver is registered twice with separate filters; the one unregisterReceiver
		// call for it removes both registrations.
		getBaseContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		getBaseContext().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		getBaseContext().registerReceiver(cancelReceiver, new IntentFilter(DistressCallService.ACTION_CANCEL));
	}
	
	private void unregisterReceivers() {
		getBaseContext().unregisterReceiver(screenReceiver);
		getBaseContext().unregisterReceiver(cancelReceiver);
	}
	
	private void registerUpdateReceiver() {
		getBaseContext().registerReceiver(updateReceiver, new IntentFilter(DistressCallService.ACTION_UPDATE));		
	}
	
	private void unregisterUpdateReceiver() {
		getBaseContext().unregisterReceiver(updateReceiver);		
	}
	
	private boolean startSensorListening() {
		return sensorTracker.startAccelerometer(this);
	}
	
	private void stopSensorListening() {
		sensorTracker.stopAccelerometer(this);		
	}
	
	private boolean startLocationListening() {
		return sensorTracker.startLocationUpdates(this);
	}
	
	private void stopLocationListening() {
		sensorTracker.stopLocationUpdates(this);		
	}
	
	private synchronized void vibrateShort() {
		Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		v.vibrate(VIBRATE_SHORT, -1);
	}
	
	private synchronized void vibrateLong() {
		Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		v.vibrate(VIBRATE_LONG, -1);
	}
	
	private synchronized void vibrateSos() {
		Vibrator v = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		v.vibrate(VIBRATE_SOS, -1);
	}
	
	/**
	 * Returns null unless the use-number switch is on and the stored number is non-empty; for
	 * example, enabled with an empty string gives null.
	 */
	private String getDistressNumber() {
		String number = prefs.getString("pref_distress_number", "");
		boolean distressNumberEnabled = prefs.getBoolean("pref_distress_use_number", false);
		
		if (distressNumberEnabled == false || number == null || number.length() <= 0)
			return null;
		
		return number;
	}
	
	/**
	 * Works only from idle and only when the accelerometer listener starts; a failed start leaves
	 * state 0 with no vibration. Notification errors are swallowed, so the method still returns
	 * true after the state change.
	 */
	public synchronized boolean arm() {
		if (state != 0)
			return false;

		if (startSensorListening() == false)
			return false;
		
		state = 1;
		
		vibrateShort();
		
		try { updateNotification(); } catch (Exception e) {}		
		
		return true;
	}
	
	/**
	 * Works only from armed, so it never ends a distress call in progress.
	 */
	public synchronized boolean disarm() {
		
		if (state != 1)
			return false;
		
		state = 0;
		
		stopSensorListening();
		
		try { updateNotification(); } catch (Exception e) {}
		
		return true;
		
	}
	
	/**
	 * Does not check state; if location updates cannot start it calls disarm, which acts only from
	 * armed, and returns false. On success the accelerometer stops, so no new panic is seen until
	 * arm runs again from idle.
	 */
	public synchronized boolean startDistressCall() {
		if (startLocationListening() == false) {
			disarm();
			return false;
		}
		
		stopSensorListening();
		
		state = 2;
		vibrateLong();
		isCalling = true;
		
		try { updateNotification(); } catch (Exception e) {}
		
		return true;		
	}
	
	/**
	 * Allowed only while calling. recipientChooser is reset so the next call starts its selection
	 * again.
	 */
	public synchronized boolean cancelDistressCall() {
		
		if (state != 2)
			return false;
			
		// Returns to idle rather than armed, so arm must run again before the next panic can be
		// detected.
		state = 0;
		
		stopLocationListening();			
		recipientChooser.reset();
		isCalling = false;
		
		try { updateNotification(); } catch (Exception e) {}
		
		return true;		
	}
	
	public synchronized void refreshNotification() {
		try { updateNotification(); } catch (Exception e) {}
	}

	@Override
	public synchronized void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// sensorTracker must exist before any start or stop call, including the stops in
		// onDestroy.
		sensorTracker = new PhoneSensors(getBaseContext());
		
		// Clears any flag left over from an earlier instance of the service.
		isCalling = false;
		
		registerReceivers();
		registerUpdateReceiver();
		refreshNotification();
	}

	@Override
	public void onDestroy() {
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		unregisterUpdateReceiver();
		unregisterReceivers();
		
		// Both listeners are stopped whatever the state, since either could still be active.
		stopSensorListening();
		stopLocationListening();
		
		notificationManager.cancel(1);
		super.onDestroy();
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if (location == null)
			return;
		
		// Fixes without an accuracy value are dropped before the threshold check below; a 30 m fix
		// is used, while an 80 m fix waits for the next update.
		if (location.hasAccuracy() == false)
			return;
		
		// ignore fixes less accurate than 50 meters
		if (location.getAccuracy() > 50.0f)
			return;

		boolean isDistressSent = trySendAlert(location);
		
		if (isDistressSent == false)
			return;
		
		// After a successful send the SOS pattern plays and the call is cancelled, so each
		// distress call sends at most one SMS.
		vibrateSos();
		cancelDistressCall();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		
		// Wall-clock milliseconds are the single time base passed to updateAcceleration, isPanic
		// and isArmed.
		long ts = System.currentTimeMillis();		
		shakeDetector.updateAcceleration(sensorEvent.values, ts);		
		
		boolean panic = shakeDetector.isPanic(ts);
		
		// Panic while not calling resets the detector and starts a call; otherwise, once the
		// detector stops reporting armed, disarm runs, which does nothing unless state is 1.
		if (panic && state != 2) {
			shakeDetector.reset();
			startDistressCall();
		}
		else if (shakeDetector.isArmed(ts) == false) {
			disarm();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A changed number setting resets recipientChooser so the next recipient choice uses it.
		if (key.equals("pref_distress_number") || key.equals("pref_distress_use_number"))
			recipientChooser.reset();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Promotes the service to the foreground with a notification built from the current state.
		startForeground(1, buildNotification());
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
