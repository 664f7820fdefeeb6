/*
 * Static holders for the main screen's widgets and info dialog, shared across the activity code;
 * each is null until assigned and, being static, keeps its reference beyond any one activity
 * instance.
 */
package com.telrorix.compass.activities;

import android.widget.ImageView;
import android.widget.TextView;

class MainViews
{
    public static ImageView arrowImage = null;
    public static ImageView dialImage = null;
    public static TextView alertText = null;
    public static TextView distanceText = null;
    public static TextView targetText = null;
    public static android.widget.Button cancelButton = null;
    public static android.app.AlertDialog infoDialog = null;

}
