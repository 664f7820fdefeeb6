/*
 * Lets the user add a bookmark or edit one, filling title and coordinate fields and saving through
 * a BookmarkStore. onCreate picks the mode: any data URI on the intent forces add mode and its
 * point is parsed by a handler from GeoUriFactory; otherwise the "mode" extra decides, with "poi"
 * as the record being edited and "current_location" prefilling coordinates in a plain add. The OK
 * button runs onClick, which checks and parses the fields. savePoi then either writes the record
 * or, on a title clash, hands the write to an AddEditSaveListener behind a confirmation dialog.
 * The store opened in onCreate is closed in onDestroy.
 */
package com.telrorix.compass.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.sharing.GeoPoint;
import com.telrorix.compass.sharing.GeoUriFactory;
import com.telrorix.compass.sharing.GeoUriHandler;
import com.telrorix.compass.jni.CompassMath;
import com.telrorix.compass.ui.GeoFormatter;

import java.text.ParseException;

public class AddEditActivity extends PortraitActivity implements View.OnClickListener {
	
	/**
	 * Values of mode, sent by callers as the "mode" int extra; onCreate falls back to -1 when that
	 * extra is absent and no URI is given.
	 */
	static final int MODE_ADD = 1;
	static final int MODE_EDIT = 2;
	
	private BookmarkStore poiStore = null;
	/**
	 * In add mode onCreate replaces this with a placeholder whose id is -1, so savePoi can read
	 * editedPoi.id in either mode.
	 */
	private PlaceRecord editedPoi = null;
	private int mode = -1;
	private Location currentLocation = null;
	
	/**
	 * Writes at once unless the title clashes with another row. Example: editing id 4 to a title
	 * held by id 7 shows the dialog, while editing id 4 and keeping its own title matches id 4
	 * itself and goes straight to update.
	 */
	private void savePoi(String title, float lat, float lon) {
		assert(editedPoi != null);
		
		PlaceRecord existingPoi = poiStore.findByTitle(title);
		
		// a record with this title already exists, or an existing record is being edited
		if (existingPoi != null || mode != MODE_ADD) {
			
			// In add mode any existing title is a clash; in edit mode only a title owned by a
			// different rowid is.
			if ((mode != MODE_EDIT) || (existingPoi != null && editedPoi.id != existingPoi.id)) {
				
				assert(existingPoi != null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(getTitle());
				builder.setMessage(R.string.message_bookmark_exists);
				
				// The write is deferred to AddEditSaveListener, which gets the mode, store, edited
				// record, new values and the clashing row's id; no finish runs here, so the form
				// stays open behind the dialog.
				builder.setPositiveButton(android.R.string.yes, new AddEditSaveListener(this, mode, poiStore, editedPoi, lat, lon, title, existingPoi.id));
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();				
				
				// Returning here keeps the add or update below from running before the user
				// answers.
				return;
			}			
		}
		
		if (mode == MODE_ADD) {
			// A record built without an id carries -1, and the database assigns the row.
			poiStore.add(new PlaceRecord(lat, lon, title));
			finish();
			return;
		}
		
		if (mode == MODE_EDIT) {
			// Reusing editedPoi.id makes the update hit the original row even when the title
			// changed.
			poiStore.update(new PlaceRecord(lat, lon, title, editedPoi.id));
			finish();
			return;
		}
	}
	
	/**
	 * The finish flag goes to FinishOnClickListener; onCreate passes true for a URI it cannot
	 * read, and onClick passes false so the user can correct the form.
	 */
	private void showError(String message, boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getTitle());
		builder.setMessage(message);
		
		builder.setPositiveButton(android.R.string.ok, new FinishOnClickListener(this, finish));
		builder.show();
	}
	
	@Override
	public void onClick(View view) {
		String title = ((EditText)findViewById(R.id.title_text)).getText().toString();
		String latS = ((EditText)findViewById(R.id.lat_text)).getText().toString();
		String lonS = ((EditText)findViewById(R.id.lon_text)).getText().toString();
		
		// Only an empty title is rejected; a title of spaces has length above zero and passes.
		if (title.length() < 1) {
			showError(getResources().getString(R.string.message_invalid_title), false);
			return;
		}
		
		if (latS.length() < 1 || lonS.length() < 1) {
			showError(getResources().getString(R.string.message_invalid_coords), false);
			return;
		}
		
		float lat, lon;
		
		// Each string is parsed by GeoFormatter and then passed through CompassMath's sanitize
		// calls; a ParseException from either one shows the same invalid-coordinates message.
		try {
			float rawLat = GeoFormatter.parseCoordinate(latS);
			float rawLon = GeoFormatter.parseCoordinate(lonS);
			lat = CompassMath.sanitizeLat(rawLat);
			lon = CompassMath.sanitizeLon(rawLon);
		}
		catch (ParseException e) {
			showError(getResources().getString(R.string.message_invalid_coords), false);
			return;
		}
		
		savePoi(title, lat, lon);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.layout_addedit);
	    
	    poiStore = new BookmarkStore(this);
	    
	    Intent intent = getIntent();
	    
	    Uri uri = intent.getData();
	    String stringUri = (uri == null ? null : uri.toString());
	    
	    // A data URI always means add, whatever the "mode" extra says; a geo URI opened with
	    // "mode" set to 2 still yields MODE_ADD.
	    mode = (stringUri != null ? MODE_ADD : intent.getIntExtra("mode", -1));
	    // In add mode this may be null; the add branch below replaces it before any use.
	    editedPoi = (PlaceRecord)intent.getSerializableExtra("poi"); 
	    currentLocation = intent.getParcelableExtra("current_location");
	    
	    assert(mode == MODE_ADD || mode == MODE_EDIT);
	    assert(mode == MODE_ADD || editedPoi != null);
	    
	    setTitle(mode == MODE_ADD ? getResources().getString(R.string.title_add_bookmark) : 
	    				getResources().getString(R.string.title_edit_bookmark));
	    
	    if (mode == MODE_ADD) {
	    	
	    	if (stringUri == null) {
	    		editedPoi = new PlaceRecord(0.0f, 0.0f, "");
	    	}
	    	else {
	    		// A null handler means the URI form is not supported, a null point means it could
	    		// not be read; both errors finish the activity when dismissed, and onCreate
	    		// returns before the OK button is wired.
	    		GeoUriHandler handler = GeoUriFactory.forUri(stringUri); 
	    		
		    	if (handler == null) {
		    		showError(getResources().getString(R.string.message_unsupported_alien), true);
		    		return;
		    	}
		    	
		    	GeoPoint geoPoint = handler.parseUri(stringUri);
		    	
		    	if (geoPoint == null) {
		    		showError(getResources().getString(R.string.message_invalid_alien), true);
		    		return;
		    	}
		    	
		    	editedPoi = new PlaceRecord(geoPoint.latitude, geoPoint.longitude, "");
	    	}
	    	
	    }
	    
	    assert(editedPoi != null);
	    
	    findViewById(R.id.ok_button).setOnClickListener(this);
	    
	    EditText titleText = findViewById(R.id.title_text);
	    EditText latText = findViewById(R.id.lat_text);
	    EditText lonText = findViewById(R.id.lon_text);
	    
	    // Fields come from editedPoi for an edit or a URI-based add; a plain add leaves the title
	    // empty and fills coordinates only when a current location was passed.
	    if (mode == MODE_EDIT || stringUri != null) {
		    titleText.setText(String.valueOf(editedPoi.title));
		    latText.setText(GeoFormatter.formatCoordinate(editedPoi.lat));
		    lonText.setText(GeoFormatter.formatCoordinate(editedPoi.lon));
	    }
	    else {
	    	if (currentLocation != null) {
	    		latText.setText(GeoFormatter.formatCoordinate((float)currentLocation.getLatitude()));
	    		lonText.setText(GeoFormatter.formatCoordinate((float)currentLocation.getLongitude()));
	    	}
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (poiStore != null)
			poiStore.close();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		View locationWarning = findViewById(R.id.text_location_preloaded);
		// INVISIBLE hides the preloaded-location notice but keeps its space in the layout.
		locationWarning.setVisibility(currentLocation != null ? View.VISIBLE : View.INVISIBLE);
	}
}
