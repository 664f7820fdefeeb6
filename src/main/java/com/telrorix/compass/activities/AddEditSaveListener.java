/*
 * Saves a place from values captured when the dialog was built, then finishes the owning add/edit
 * activity. In edit mode the record stored under the original title is deleted first, and then one
 * update call writes the new record. All inputs are final fields, so later edits in the activity
 * do not change what a click saves.
 */
package com.telrorix.compass.activities;

import android.content.DialogInterface;

import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;

/** Saves the edited bookmark and finishes the activity. */
class AddEditSaveListener implements DialogInterface.OnClickListener {
    final AddEditActivity activity;
    final int mode;
    final BookmarkStore poiDatabase;
    /**
     * Read only in edit mode, where its title selects the record to delete.
     */
    final PlaceRecord originalPoi;
    final float latitude;
    final float longitude;
    final String name;
    final int existingId;

    AddEditSaveListener(AddEditActivity activity, int mode, BookmarkStore poiDatabase,
                        PlaceRecord originalPoi, float latitude, float longitude,
                        String name, int existingId) {
        this.activity = activity;
        this.mode = mode;
        this.poiDatabase = poiDatabase;
        this.originalPoi = originalPoi;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.existingId = existingId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An edit removes the record by its old name first, so renaming leaves no stale entry.
        if (mode == AddEditActivity.MODE_EDIT) {
            poiDatabase.delete(originalPoi.title);
        }
        // Both modes reach this same update call, with the record carrying existingId.
        poiDatabase.update(new PlaceRecord(latitude, longitude, name, existingId));
        // Runs only after the store calls return; if one throws, the activity stays open.
        activity.finish();
    }
}
