/*
 * Handles a dialog button click by saving the state of the dialog's dont_show checkbox to the
 * default shared preferences under the given key. It then asks MainActivity to clear the dialog.
 */
package com.telrorix.compass.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.telrorix.compass.R;
import com.telrorix.compass.activities.MainActivity;

/** Click listener for a dialog box that adds a "don't show again" checkbox. */
public class DontShowClickListener implements DialogInterface.OnClickListener {
    private MainActivity activity = null;
    private View view = null;
    private String prefKey = null;

    public DontShowClickListener(MainActivity a, View v, String pk) {
        assert(v != null);
        assert(pk != null);
        this.activity = a;
        this.view = v;
        this.prefKey = pk;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // The view passed in must be the dialog layout that holds the dont_show checkbox.
        CheckBox theCheckBox = this.view.findViewById(R.id.dont_show);

        assert(theCheckBox != null);

        boolean theChecked = theCheckBox.isChecked();
        SharedPreferences.Editor prefsEdit = sp.edit();

        // The stored value is inverted: a checked box writes false, so the key reads as "show
        // again".
        prefsEdit.putBoolean(this.prefKey, (theChecked == false));
        // commit writes synchronously, so the preference is stored before the dialog is cleared.
        prefsEdit.commit();

        activity.clearAlertDialog(dialog);
    }
}
