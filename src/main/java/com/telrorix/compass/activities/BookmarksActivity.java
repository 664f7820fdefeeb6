/*
 * Lists stored bookmarks through a HistoryAdapter backed by a BookmarkStore and returns the tapped
 * one to the caller as the "poi" result extra with RESULT_OK. A long press builds a context menu,
 * and its handler acts on selectedPoi, taken from the pressed row's view tag: it can send the
 * bookmark by SMS, open AddEditActivity in edit mode, or delete it after confirmation. The options
 * menu starts AddEditActivity in add mode, forwarding any known current location, or
 * ImportActivity. onResume refreshes the adapter and the empty-list notice, so changes made in
 * those screens show on return.
 */
package com.telrorix.compass.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.ui.HistoryAdapter;

public class BookmarksActivity extends PortraitActivity implements AdapterView.OnItemClickListener {
	
	private HistoryAdapter adapter = null;
	private BookmarkStore poiStore = null;
	private Location currentLocation = null;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected; it depends on every row view
	 * carrying its PlaceRecord as tag.
	 */
	private PlaceRecord selectedPoi = null;
	
	/**
	 * Shows the empty-list notice only when the adapter has zero rows; it must run after
	 * adapter.refresh so the count is current.
	 */
	void updateEmptyView() {
		int visibility = (adapter.getCount() > 0 ? View.INVISIBLE : View.VISIBLE);

		findViewById(R.id.bookmarks_nothing_here).setVisibility(visibility);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    		case R.id.menu_send_bookmark: {
    			
    			// A false result means the message could not be sent, and the user only gets an OK
    			// dialog.
    			if (DistressHelper.sendLocationSms(this, selectedPoi) == false) {

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					
					builder.setTitle(R.string.menu_send_text);
					builder.setMessage(R.string.message_cant_send_sms);
					builder.setPositiveButton(android.R.string.ok, null);
					builder.show();
				}
				
    			break;    			
    		}
			    		
    		case R.id.menu_edit_bookmark: {
		    	Intent intent = new Intent(this, AddEditActivity.class);
		    	
		    	// selectedPoi.id is the row that the later update targets.
		    	intent.putExtra("mode", AddEditActivity.MODE_EDIT);
		    	intent.putExtra("poi", selectedPoi);
		    	
		    	startActivity(intent);
		    	break;
    		}
			    		
    		case R.id.menu_delete_bookmark: {
    			// The listener receives the title as it was when the dialog opened.
    			String poiTitle = selectedPoi.title; 
    			String msg = String.format(getResources().getString(R.string.message_confirm_delete_template), poiTitle);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(getTitle());
				builder.setMessage(msg);
				builder.setNegativeButton(android.R.string.cancel, null);
				// The delete is keyed by title rather than rowid, and the adapter is handed over
				// together with the store.
				builder.setPositiveButton(android.R.string.ok, new BookmarkDeleteListener(this, poiStore, poiTitle, adapter));
				builder.show();

			    break;
    		}
		}
		    	
		// Every item, handled or not, is also passed to the superclass, and its answer is
		// returned.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_bookmarks);
	    
	    setTitle(getResources().getString(R.string.title_bookmarks));
	    
	    Intent intent = getIntent(); 

	    currentLocation = intent.getParcelableExtra("current_location");
	    
	    poiStore = new BookmarkStore(this);    
	    adapter = new HistoryAdapter(this, poiStore);
	    
	    ListView view = findViewById(R.id.pois_layout);
	    
	    view.setAdapter(adapter);
	    view.setOnItemClickListener(this);
	    
	    registerForContextMenu(view);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		this.getMenuInflater().inflate(R.menu.menu_bookmarks_context, menu);
		
		// The tag of the long-pressed row supplies the record; the menu header shows its title.
		selectedPoi = (PlaceRecord)info.targetView.getTag();
		
		menu.setHeaderTitle(selectedPoi.title);		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_bookmarks, menu);
		
		return true;
	}
	
	@Override
	public void onDestroy() {
		// The store is closed before the superclass teardown runs.
		if (poiStore != null)
			poiStore.close();
		
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Intent intent = new Intent();

		// The tapped row's record travels back as a Serializable extra, and the list closes.
		intent.putExtra("poi", (PlaceRecord)adapter.getItem(position));
		
		setResult(RESULT_OK, intent);
		finish();	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case R.id.menu_add_bookmark: {
				Intent intent = new Intent(this, AddEditActivity.class);
				
				intent.putExtra("mode", AddEditActivity.MODE_ADD);
				
				// Only a known location is forwarded, so AddEditActivity shows its preloaded
				// notice just when coordinates were prefilled.
				if (currentLocation != null)
					intent.putExtra("current_location", currentLocation);
				
				startActivity(intent);
				
				break;
			}
				
			case R.id.menu_import_bookmarks: {
				Intent intent = new Intent(this, ImportActivity.class);
				
				startActivity(intent);
				
				break;
			}
		}
		
		// Returns false for every item, handled or not.
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-reading the store here picks up rows added, edited or imported in the screens this
		// one started.
		adapter.refresh();
		updateEmptyView();
	}
}
