/*
 * Lists items whose view tags hold messages with coordinates, and saves a clicked item as a
 * bookmark. onCreate opens the bookmark store and gives it to the list adapter, onItemClick writes
 * through it, and onDestroy closes it. A click that checks a row also disables it, so later clicks
 * on that row are ignored. onResume shows a placeholder when the adapter has no items.
 */
package com.telrorix.compass.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.phone.SmsMessage;
import com.telrorix.compass.ui.ImportAdapter;
import com.telrorix.compass.ui.ImportView;

/**
 * Lists places that can be imported; clicking an item saves it as a bookmark.
 */
public class ImportActivity extends PortraitActivity
        implements AdapterView.OnItemClickListener {

    /** Implements the list of items in the activity. */
    private ImportAdapter importAdapter = null;

    /** Describes landmarks in the in-app database. */
    private BookmarkStore poiDatabase = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_import);
        setTitle(getResources().getString(R.string.title_import_bookmarks));
        poiDatabase = new BookmarkStore(this);
        importAdapter = new ImportAdapter(this, poiDatabase);
        ListView importsLayout = findViewById(R.id.imports_layout);
        importsLayout.setAdapter(importAdapter);
        importsLayout.setOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        // The store is null if onCreate never reached its creation.
        if (poiDatabase != null) {
            poiDatabase.close();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int i, long id) {
        if (v.isEnabled()) {
            ImportView iv = (ImportView) v;
            // Taken before toggling: only a click that turns a row from unchecked to checked
            // writes to the store.
            boolean willBeChecked = !iv.isChecked();
            SmsMessage message = (SmsMessage) v.getTag();
            // The display name is the bookmark title and the lookup key. A second message with the
            // same name therefore keeps the stored record's id and overwrites its coordinates.
            String name = ImportAdapter.getDisplayName(message);
            if (willBeChecked) { // Mark as checked.
                PlaceRecord poiRecord = new PlaceRecord(message.lat, message.lon, name);
                PlaceRecord dbRecord = poiDatabase.findByTitle(name);
                if (dbRecord != null) { // Overwrite an existing POI.
                    poiRecord.id = dbRecord.id;
                    poiDatabase.update(poiRecord);
                } else { // Insert a new POI.
                    poiDatabase.add(poiRecord);
                }
            }
            iv.setChecked(!iv.isChecked());
            // The row is disabled once checked, which makes the isEnabled test above skip it; an
            // unchecked row stays clickable.
            iv.setEnabled(!iv.isChecked());
            importAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        View nothingHere = findViewById(R.id.import_nothing_here);
        // Checked again on each resume; with zero items the placeholder becomes visible.
        nothingHere.setVisibility(importAdapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);
    }
}
