package com.telrorix.compass.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.jni.CompassMath;
import com.telrorix.compass.jni.ScreenFilter;
import com.telrorix.compass.phone.PhoneSensors;
import com.telrorix.compass.sensors.CompassUpdateTask;
import com.telrorix.compass.sensors.SensorSnapshot;
import com.telrorix.compass.skin.Skin;
import com.telrorix.compass.skin.SkinFactory;
import com.telrorix.compass.ui.DontShowClickListener;
import com.telrorix.compass.ui.GeoFormatter;

/**
 * Displays the main compass, distance, bearing and other info.
 */
public class MainActivity extends PortraitActivity implements
        DialogInterface.OnCancelListener, ViewTreeObserver.OnGlobalLayoutListener,
        Animation.AnimationListener {
    /** Describes the location of this device or null if not known. */
    private Location lastLocation = null;

    /** Keeps info about the currently selected POI or null if none was selected. */
    private PlaceRecord selectedPoi = null;

    /** Number that is updated each time when we have different display modes. */
    private int lastDisplayState = -1;

    /** Thread section of the compass. */
    private CompassUpdateTask compassTask = null;

    /** Smooths the azimuth values before the needle is rotated. */
    private ScreenFilter rotationSmoother = new ScreenFilter(11.25f);

    /** Access to the sensors and the location updates of the device. */
    private PhoneSensors deviceSensors = null;

    /** The options menu, or null while it is not shown. */
    private Menu optionsMenu = null;

    /** Theme ("skin") of the compass view. */
    private Skin compassTheme = null;

    /**
     * If the image is being animated, then we can't set a new one, this variable saves the new
     * orientation to the end of the current animation. If no set to -1 (impossible value anyway).
     */
    private float pendingRotation = -1f;

    /** The angle that the last rotation turns the needle to; a pending rotation starts there. */
    private float lastRotation = 0f;

    /** Should the speed be displayed. */
    private boolean showSpeed = false;

    /**
     * Sets the instance fields for all used views from R.layout.layout_main file.
     */
    private void bindViews() {
        // Must run after setContentView; before that findViewById finds none of these views.
        MainViews.arrowImage = findViewById(R.id.compass_arrow);
        MainViews.dialImage = findViewById(R.id.compass_bg);
        MainViews.alertText = findViewById(R.id.alert_text);
        MainViews.distanceText = findViewById(R.id.distance_text);
        MainViews.targetText = findViewById(R.id.target_text);
        MainViews.cancelButton = findViewById(R.id.distress_cancel_button);
        // No info dialog is open for a freshly bound layout, so the next alert may show.
        MainViews.infoDialog = null;
    }

    /**
     * Rotates the compass image (needle).
     *
     * <p>If turning the other way round is shorter, the rotation goes that way.
     *
     * @param fromD rotate from the angle
     * @param toD rotate to this angle
     * @param durationMillis how long will the rotation take (ms)
     * @param repeatCount how many times to repeat (0 means, show this orientation)
     */
    private void rotateCompass(float fromD, float toD, long durationMillis, int repeatCount) {
        // Example: from 350 to 10 gives plain 340 and reverse 20, so toD becomes 350 + 20 = 370
        // and the needle turns 20 degrees through north instead of 340 back.
        float plainAngularDistance = Math.abs(toD - fromD);
        float reverseAngularDistance = 360f - Math.abs(toD - fromD);
        // A negative repeat count keeps the given direction unchanged.
        if (repeatCount < 0 || reverseAngularDistance >= plainAngularDistance) {
            // No problem here.
        } else {
            // Translate from one destination to another (in the other direction).
            toD = fromD + (toD < fromD ? reverseAngularDistance : -reverseAngularDistance);
        }
        lastRotation = toD;

        // The pivot is the arrow's centre in its own pixels; before layout the sizes are 0, which
        // is why onGlobalLayout rotates once more.
        float pivotX = MainViews.arrowImage.getWidth() / 2;
        float pivotY = MainViews.arrowImage.getHeight() / 2;
        RotateAnimation rotation = new RotateAnimation(fromD, toD, pivotX, pivotY);
        rotation.setDuration(durationMillis);
        rotation.setRepeatCount(repeatCount);
        rotation.setInterpolator(new LinearInterpolator());
        // Keeps the final angle after the animation ends; without it the arrow would jump back to
        // its unrotated drawable.
        rotation.setFillAfter(true);
        // This activity receives the callbacks, so onAnimationRepeat can apply a pending rotation.
        rotation.setAnimationListener(this);

        MainViews.arrowImage.setAnimation(rotation);
        MainViews.arrowImage.startAnimation(rotation);
    }

    /**
     * Updates the distance label from metrical the distance.
     *
     * @param distanceMeters what is the distance to the destination point
     * @param speedMetersPerSecond what is the speed (if hasSpeed is true)
     * @param hasSpeed if false, the is no speed information
     */
    private void updateDistanceText(float distanceMeters, float speedMetersPerSecond,
            boolean hasSpeed) {
        // With no target and no speed to show, the label is cleared.
        String text = "";
        if (selectedPoi != null && lastLocation != null) {
            text = GeoFormatter.formatDistance(this, distanceMeters);
            if (showSpeed) {
                // When speed display is on but the fix has no speed, "-" keeps the pair format.
                text = GeoFormatter.formatPair(text,
                        hasSpeed ? GeoFormatter.formatSpeed(this, speedMetersPerSecond) : "-");
            }
        } else if (showSpeed && hasSpeed) {
            text = GeoFormatter.formatSpeed(this, speedMetersPerSecond);
        }

        // Skips setText when the shown text is already the same.
        if (!MainViews.distanceText.getText().equals(text)) {
            MainViews.distanceText.setText(text);
        }
    }

    /**
     * Processes the location update. Saves the location to the activity field and updates
     * the options menu.
     */
    private void onLocationUpdated(Location newLocation) {
        setLocation(newLocation);
        // Has an effect only while the options menu is open; otherwise optionsMenu is null.
        updateMenuItems(optionsMenu);
    }

    /**
     * Updates the state of items on the options menu.
     *
     * @param menu object representing the menu options. It must be loaded from R.menu.menu_main
     */
    private void updateMenuItems(Menu menu) {
        if (menu != null) {
            menu.findItem(R.id.menu_send_location).setEnabled(lastLocation != null);
        }
    }

    /**
     * Sets the "working" point, or tells the user that GPS is not available.
     *
     * @param poiRecord current POI that we are using or null if none was set
     */
    private void selectPoi(PlaceRecord poiRecord) {
        // Without GPS the POI is not selected at all; only the dialog is shown.
        if (!deviceSensors.isGpsEnabled()) {
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setMessage(R.string.message_gps_not_available);
            dlgAlert.setTitle(R.string.app_name);
            dlgAlert.setPositiveButton(android.R.string.ok, null);
            dlgAlert.create().show();
        } else {
            setSelectedPoi(poiRecord);
            // A nameless record leaves the previous target text in place.
            if (selectedPoi != null && selectedPoi.title != null) {
                MainViews.targetText.setText(poiRecord.title);
            }
        }
    }

    /**
     * Switches between "normal" and "distress" modes. In a normal mode, only Distance/Bearing
     * fields and the compass is visible.
     *
     * @param showDistress set to true if in the distress mode
     */
    private void setCompassViewsVisible(boolean showDistress) {
        // INVISIBLE rather than GONE keeps view sizes, which the skin images and the rotation
        // pivot read.
        int compassVisibility = showDistress ? View.INVISIBLE : View.VISIBLE;
        int distressVisibility = showDistress ? View.VISIBLE : View.INVISIBLE;
        MainViews.targetText.setVisibility(compassVisibility);
        MainViews.distanceText.setVisibility(compassVisibility);
        MainViews.dialImage.setVisibility(compassVisibility);
        MainViews.arrowImage.setVisibility(compassVisibility);
        MainViews.cancelButton.setVisibility(distressVisibility);
    }

    /** Lets the user know that the sensor needs to be calibrated. */
    private void maybeShowCalibrationAlert(boolean needsCalibration, boolean isMagnetic) {
        // The calibration prompt is shown only while the direction comes from the magnetic sensors.
        if (needsCalibration && isMagnetic) {
            showCalibrationAlert();
        }
    }

    /**
     * Adjusts the compass needle to the new azimuth.
     *
     * @param isMagnetic does the direction come from the magnetic sensors?
     * @param isFromGps does the direction come from the GPS course?
     * @param direction the direction of the destination from the phone's heading, in degrees
     */
    private void updateRotation(boolean isMagnetic, boolean isFromGps, float direction) {
        Animation animation = MainViews.arrowImage.getAnimation();
        // Read before pass() below, which moves the filter to the new value.
        float oldAzimuth = CompassMath.azimuthToDirection(rotationSmoother.getCurrent(), 16);
        float newAzimuth = CompassMath.azimuthToDirection(rotationSmoother.pass(direction), 16);
        if (!isMagnetic && !isFromGps) {
            // Without any direction source the arrow stays at zero.
            newAzimuth = 0;
        }
        // Changes under 0.01 degrees are not animated.
        if (Math.abs(oldAzimuth - newAzimuth) < 0.01) {
            // Skip the rotation, because it's not noticeable anyway.
        } else if (animation == null || animation.hasEnded()) {
            // 250 ms linear turn; the earlier animation is finished, so a new one can start.
            rotateCompass(oldAzimuth, newAzimuth, 250L, 0);
        } else {
            // When the animation ends, this.onAnimationRepeat() will be called and we will rotate.
            pendingRotation = newAzimuth;
        }
    }

    /**
     * Updates the window title.
     *
     * @param isMagnetic does the direction come from the magnetic sensors?
     * @param isFromGps does the direction come from the GPS course?
     * @param isCalling is a distress call in progress?
     */
    private void updateTitle(boolean isMagnetic, boolean isFromGps, boolean isCalling) {
        // Priority: distress call, then magnetic compass, then GPS, then no direction.
        if (isCalling) {
            setTitle(R.string.title_distress_call);
        } else if (isMagnetic) {
            setTitle(R.string.title_magnetic_compass);
        } else if (isFromGps) {
            setTitle(R.string.title_gps_compass);
        } else {
            setTitle(R.string.title_no_direction);
        }
    }

    /**
     * Updates the contents of the text view, which displays alerts and warnings.
     *
     * @param snapshot describes a snapshot of the current compass state.
     */
    private void updateAlertText(SensorSnapshot snapshot) {
        int id = alertMessageFor(snapshot);
        if (id < 0) {
            // A null text clears the label.
            MainViews.alertText.setText(null);
        } else {
            MainViews.alertText.setText(id);
        }
    }

    /**
     * Chooses a suitable warning or alert message.
     *
     * @param snapshot describes a snapshot of the current compass state.
     * @return non-negative ID of the string to display or -1 if no message to display
     */
    private int alertMessageFor(SensorSnapshot snapshot) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Order sets priority; the waiting preference below only silences the waiting-for-location
        // alert, never the sensor alerts returned before it.
        if (snapshot.isCalling) {
            return R.string.alert_distress_call;
        } else if (snapshot.isMagnetic && !snapshot.isMagneticFieldValid) {
            return R.string.alert_close_to_magnet;
        } else if (snapshot.isMagnetic && snapshot.needsCalibration) {
            return R.string.alert_need_calibration;
        } else if (!settings.getBoolean("pref_show_waiting_alert", true)) {
            return -1;
        } else if (snapshot.lastLocation == null) {
            return R.string.alert_waiting_location;
        }
        return -1;
    }

    /** Starts or stops the distress call service according to the settings. */
    private void updateDistressService() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the service runs unless the user switched it off.
        if (defaultPrefs.getBoolean("pref_distress_run_service", true)) {
            DistressHelper.startDistressService(this);
        } else {
            DistressHelper.stopDistressService(this);
        }
    }

    /** Sets the new location for this activity "held" in this activity. */
    private void setLocation(Location newLocation) {
        this.lastLocation = newLocation;
    }

    /** Saves the new point as the one that we will use with the compass. */
    private void setSelectedPoi(PlaceRecord newPoi) {
        this.selectedPoi = newPoi;
    }

    /** Sets the skin's images for the arrow and the dial. */
    private void updateCompassImages(boolean isFromGps) {
        // A GPS course shows the arrow and the background, otherwise the pointer and the dial; all
        // are sized to the views, so they need to be laid out first.
        MainViews.arrowImage.setImageDrawable(isFromGps
                ? compassTheme.getArrow(MainViews.arrowImage.getWidth(),
                        MainViews.arrowImage.getHeight())
                : compassTheme.getPointer(MainViews.arrowImage.getWidth(),
                        MainViews.arrowImage.getHeight()));
        MainViews.dialImage.setImageDrawable(isFromGps
                ? compassTheme.getBackground(MainViews.dialImage.getWidth(),
                        MainViews.dialImage.getHeight())
                : compassTheme.getDial(MainViews.dialImage.getWidth(),
                        MainViews.dialImage.getHeight()));
    }

    /** Lets the user know if we are outside the magnetic range. */
    private void maybeShowMagneticRangeAlert(boolean isMagneticFieldValid, boolean isMagnetic) {
        // Shown when the field is out of range while the direction comes from the magnetic sensors.
        if (!isMagneticFieldValid && isMagnetic) {
            showMagneticRangeAlert();
        }
    }

    /** Changes view buttons depending on the mode. */
    private void updateDisplayState(boolean isMagnetic, boolean isFromGps, boolean isCalling) {
        // Bits: GPS course = 1, magnetic = 2, distress = 4; e.g. both directions without distress
        // give 3. The initial -1 never matches, so the first call always applies a state.
        int displayState = 0;
        displayState += isFromGps ? 1 : 0;
        displayState += isMagnetic ? 2 : 0;
        displayState += isCalling ? 4 : 0;
        if (lastDisplayState != displayState) {
            updateTitle(isMagnetic, isFromGps, isCalling);
            lastDisplayState = displayState;
            setCompassViewsVisible(isCalling);
            // Stops the needle and forgets the old heading, so leaving distress mode starts the
            // needle fresh.
            if (isCalling) { // Reset variables related to the compass.
                MainViews.arrowImage.clearAnimation();
                rotationSmoother.reset();
                MainViews.cancelButton.setOnClickListener(new DistressButtonListener(this));
            } else {
                // Leaving distress mode or changing sensors reloads the matching skin images.
                updateCompassImages(isFromGps);
            }
        }
    }

    /** Displays a dialog to the user telling that the device may have no sensors. */
    private void showSensorsAlert() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only one info dialog at a time: MainViews.infoDialog stays set until clearAlertDialog
        // runs.
        if (MainViews.infoDialog != null ||
                !defaultPrefs.getBoolean("pref_show_sensors_alert", true)) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View checkView = inflater.inflate(R.layout.layout_showonce_alert, null);
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(getTitle());
        dlgAlert.setPositiveButton(android.R.string.ok,
                new DontShowClickListener(this, checkView, "pref_show_sensors_alert"));
        dlgAlert.setMessage(R.string.message_no_magnetic_sensors);
        dlgAlert.setView(checkView);
        // Cancelling (back key or outside touch) frees the slot through onCancel.
        dlgAlert.setOnCancelListener(this);
        MainViews.infoDialog = dlgAlert.show();
    }

    /**
     * Lets the user know that the sensor needs to be calibrated.
     *
     * Asks once and never again (if not explicitly commanded, in the app's settings).
     */
    private void showCalibrationAlert() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (MainViews.infoDialog != null ||
            !defaultPrefs.getBoolean("pref_show_calibration_alert", true)) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View checkView = inflater.inflate(R.layout.layout_showonce_alert, null);
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(getTitle());
        dlgAlert.setPositiveButton(android.R.string.ok,
                new DontShowClickListener(this, checkView, "pref_show_calibration_alert"));
        dlgAlert.setMessage(R.string.message_magnetic_calibration);
        dlgAlert.setView(checkView);
        dlgAlert.setOnCancelListener(this);
        MainViews.infoDialog = dlgAlert.show();
    }

    /**
     * Lets the user know that the virtual compass is not working (but the location based part
     * still will continue to work).
     *
     * Asks once and never again (if not explicitly commanded, in the app's settings).
     */
    private void showMagneticRangeAlert() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (MainViews.infoDialog != null ||
                !defaultPrefs.getBoolean("pref_show_magnetic_range_alert", true)) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        View checkView = inflater.inflate(R.layout.layout_showonce_alert, null);
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(getTitle());
        dlgAlert.setPositiveButton(android.R.string.ok,
                new DontShowClickListener(this, checkView, "pref_show_magnetic_range_alert"));
        dlgAlert.setMessage(R.string.message_magnetic_not_in_range);
        dlgAlert.setView(checkView);
        dlgAlert.setOnCancelListener(this);
        MainViews.infoDialog = dlgAlert.show();
    }

    /**
     * Forgets the alert dialog that was shown, so that another one may be shown. The dialog
     * may or may not be active at this time.
     */
    public void clearAlertDialog(DialogInterface alertDlg) {
        // The dialog argument is not used; only the single slot is reset.
        MainViews.infoDialog = null;
    }

    /** Applies the data from the snapshot of the current app state to the visible UI. */
    public void applyState(SensorSnapshot snapshot) {
        // Display state is applied before the needle, since entering distress mode resets the
        // needle state; in distress mode no needle, distance or alert updates follow.
        updateAlertText(snapshot);
        updateDisplayState(snapshot.isMagnetic, snapshot.isFromGps, snapshot.isCalling);
        onLocationUpdated(snapshot.lastLocation);
        if (!snapshot.isCalling) {
            updateRotation(snapshot.isMagnetic, snapshot.isFromGps, snapshot.direction);
            updateDistanceText(snapshot.distance, snapshot.speed, snapshot.isFromGps);
            maybeShowCalibrationAlert(snapshot.needsCalibration, snapshot.isMagnetic);
            maybeShowMagneticRangeAlert(snapshot.isMagneticFieldValid, snapshot.isMagnetic);
        }
    }

    /**
     * Called when an activity is dismissed.
     *
     * <p>Retrieve the poiRecord from an intent, use that as the selected destination.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Matches the request code used for the bookmarks activity in
                // onOptionsItemSelected.
                case 1001: // Bookmark picked.
                    PlaceRecord poiRecord = (PlaceRecord) intent.getSerializableExtra("poi");
                    assert poiRecord != null;
                    selectPoi(poiRecord);
                    break;
                default:
                    break; // Unknown...
            }
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The rotations run once (repeat count 0), so their end is where a pending one is applied.
        onAnimationRepeat(animation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Any value above the -1 sentinel means a heading arrived while the earlier animation was
        // running.
        if (pendingRotation > -1) {
            animation.reset();
            rotateCompass(lastRotation, pendingRotation, 250, 0);
            // Cleared so a pending heading is applied only once.
            pendingRotation = -1;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Called when the user cancels an AlertDialog.
     *
     * <p>In this case, it's one of the messages (no sensors, calibration, etc.) and this method
     * simply allows to display it again.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        clearAlertDialog(dialog);
    }

    /**
     * Called when the activity is first created.
     *
     * <p>Checks the sensors and sets up the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceSensors = new PhoneSensors(this);
        setContentView(R.layout.layout_main);
        bindViews();
        // After bindViews, which frees the info dialog slot, so this dialog holds it.
        if (!deviceSensors.hasMagnetometer()) {
            showSensorsAlert();
        }
    }

    /**
     * When user presses the menu button, display options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so location updates can enable the send item; cleared in onOptionsMenuClosed.
        optionsMenu = menu;
        return true;
    }

    /**
     * Called when initialization is done to indicate that an object has been laid out.
     */
    @Override
    public void onGlobalLayout() {
        // Runs after layout, when the views have real sizes for the skin images and the pivot. The
        // images follow the applied display state (bit 1, the GPS course), which a resume may
        // leave unchanged.
        updateCompassImages(lastDisplayState > 0 && (lastDisplayState & 1) != 0);
        if (!DistressCallService.isCalling) {
            // A zero-length rotation to 0 sets the starting angle and leaves an animation that
            // updateRotation can see as ended.
            rotateCompass(0, 0, 0, 0);
        }
        ViewTreeObserver vto = MainViews.arrowImage.getViewTreeObserver();
        if (vto.isAlive()) {
            // Removed so this runs once per layout pass after resume; onResume adds it again.
            vto.removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * When an options menu item is selected, this function is called to select the correct
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Read once, so the null check and the use below see the same location.
        final Location lastLocation = this.lastLocation;
        switch (item.getItemId()) {
            case R.id.menu_bookmarks: {
                Intent myIntent = new Intent(MainActivity.this, BookmarksActivity.class);
                if (lastLocation != null) {
                    // The extra is added only when a location is known.
                    myIntent.putExtra("current_location", lastLocation);
                }
                startActivityForResult(myIntent, 1001);
                break;
            }
            case R.id.menu_settings: {
                Intent myIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(myIntent);
                break;
            }
            case R.id.menu_send_location: {
                if (lastLocation != null) {
                    // The record has no name; only its position goes into the message.
                    PlaceRecord crtLocation = new PlaceRecord(lastLocation, null);
                    // False means no app could take the request; it says nothing about whether a
                    // message was sent.
                    boolean smsSent = DistressHelper.sendLocationSms(this, crtLocation);
                    if (!smsSent) {
                        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                        dlgAlert.setTitle(R.string.menu_send_location);
                        dlgAlert.setMessage(R.string.message_cant_send_sms);
                        dlgAlert.setPositiveButton(android.R.string.ok, null);
                        dlgAlert.show();
                    }
                }
                break;
            }
            default:
                break;
        }
        return handled;
    }

    /** Called when the options menu is closed. */
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        optionsMenu = null;
    }

    /**
     * Called when the activity loses the focus.
     *
     * <p>Stops the sensor and location updates and the compass task.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Sensor and location listeners are removed before the task stops, so no update reaches a
        // stopped task.
        deviceSensors.stopLocationUpdates(compassTask);
        deviceSensors.stopMagnetometer(compassTask);
        deviceSensors.stopAccelerometer(compassTask);
        if (compassTask != null) {
            compassTask.stop();
            compassTask = null;
        }
        // Resuming starts without the old filtered heading.
        rotationSmoother.reset();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenuItems(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /** Called when our activity is pushed in focus, sets up the sensors and starts listening. */
    @Override
    public void onResume() {
        super.onResume();
        // A new task for each resume; the sensors below are registered with it, so it must exist
        // first.
        compassTask = new CompassUpdateTask(this);
        // The target is handed over before the task starts; null means no target.
        compassTask.setTarget(selectedPoi != null ? selectedPoi.toLocation() : null);
        compassTask.execute((Object[]) null);
        ViewTreeObserver vto = MainViews.arrowImage.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(this);
        }
        deviceSensors.startAccelerometer(compassTask);
        deviceSensors.startMagnetometer(compassTask);
        deviceSensors.startLocationUpdates(compassTask);
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        showSpeed = defaultPrefs.getBoolean("pref_show_speed", false);
        compassTheme = SkinFactory.create(this, defaultPrefs.getString("pref_theme", "vanilla"));
        // The screen stays on while the compass is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateDistressService();
        // Lets the distress service refresh its state after the settings may have changed.
        sendBroadcast(new Intent(DistressCallService.ACTION_UPDATE));
    }
}
