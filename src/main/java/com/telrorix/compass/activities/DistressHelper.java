package com.telrorix.compass.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.sharing.ShareTextBuilder;

/** Helps to call/send location in case of emergency. */
public class DistressHelper {
    /** Starts the distress call service. */
    public static void startDistressService(Context context) {
        context.startService(new Intent(context, DistressCallService.class));
    }

    /**
     * Opens the SMS app with a message describing the given location.
     *
     * @param context "parent" activity
     * @param currentLocation the location to put into the message
     * @return {@code true} if we were able to launch an activity for such purpose
     */
    public static boolean sendLocationSms(Context context, PlaceRecord currentLocation) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This MIME type opens the SMS app; no recipient is set, so the user picks one.
        sendIntent.setType("vnd.android-dir/mms-sms");
        // "sms_body" prefills the message text.
        sendIntent.putExtra("sms_body", ShareTextBuilder.buildShareText(context, currentLocation, null));
        boolean success = false;
        try {
            // Launching only opens the composer; success here does not mean the message was sent.
            context.startActivity(sendIntent);
            success = true;
        } catch (ActivityNotFoundException anfe) {
            // No SMS app; report failure to the caller.
        }
        return success;
    }

    /** Stops the distress call service. */
    public static void stopDistressService(Context context) {
        context.stopService(new Intent(context, DistressCallService.class));
    }
}
