/*
 * Dialog click handler that finishes the add/edit activity only when built with finishOnConfirm
 * set; which button was pressed is ignored.
 */
package com.telrorix.compass.activities;

import android.content.DialogInterface;

/** Finishes the activity if asked to. */
class FinishOnClickListener implements DialogInterface.OnClickListener {
    final AddEditActivity activity;
    final boolean finishOnConfirm;

    FinishOnClickListener(AddEditActivity activity, boolean finishOnConfirm) {
        this.activity = activity;
        this.finishOnConfirm = finishOnConfirm;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (finishOnConfirm) {
            activity.finish();
        }
    }
}
