package com.telrorix.compass.activities;

import android.content.DialogInterface;

import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;

/** Saves the edited bookmark and finishes the activity. */
class AddEditSaveListener implements DialogInterface.OnClickListener {
    final AddEditActivity activity;
    final int mode;
    final BookmarkStore poiDatabase;
    final PlaceRecord originalPoi;
    final float latitude;
    final float longitude;
    final String name;
    final int category;

    AddEditSaveListener(AddEditActivity activity, int mode, BookmarkStore poiDatabase,
                        PlaceRecord originalPoi, float latitude, float longitude,
                        String name, int category) {
        this.activity = activity;
        this.mode = mode;
        this.poiDatabase = poiDatabase;
        this.originalPoi = originalPoi;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.category = category;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Mode 2 edits: the record is removed by its old name first, so renaming leaves no stale
        // entry.
        if (mode == 2) { // Editing: drop the old record first.
            poiDatabase.delete(originalPoi.title);
        }
        // Saves the values captured at construction; changes made later in the dialog are not
        // seen.
        poiDatabase.update(new PlaceRecord(latitude, longitude, name, category));
        activity.finish();
    }
}
