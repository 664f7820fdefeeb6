package com.telrorix.compass.activities;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shared view references; each is null until assigned, so readers must check before use.
 */
class MainViews
{
    public static ImageView arrowImage = null;
    public static ImageView needleImage = null;
    public static TextView speedText = null;
    public static TextView distanceText = null;
    public static TextView bearingText = null;
    public static android.widget.Button shareButton = null;
    public static android.app.AlertDialog infoDialog = null;

}
