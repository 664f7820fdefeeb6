package com.telrorix.compass.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/** Base class for activities that should not be in LANDSCAPE mode. */
public abstract class PortraitActivity extends Activity
{
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        // Set after the base setup; subclasses stay portrait as long as they call super.onCreate.
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
