/*
 * Button click handler that has the main activity send a system broadcast carrying the distress
 * call service's cancel action, for whatever receivers are registered for that action.
 */
package com.telrorix.compass.activities;

class DistressButtonListener implements android.view.View.OnClickListener
{
    final MainActivity activity;

    DistressButtonListener (MainActivity newActivity)
    {
        activity = newActivity;
    }

    /** Broadcasts the distress call service action. */
    @Override
    public void onClick (android.view.View view)
    {
        android.content.Intent broadcaster =
            new android.content.Intent (DistressCallService.ACTION_CANCEL);
        activity.sendBroadcast (broadcaster);
    }

}
