/*
 * Wraps the pois table with synchronized reads and writes on one writable database, opened in the
 * constructor and held until close. Records are identified by SQLite rowid, which getAt and
 * findByTitle return as PlaceRecord.id and which update uses to target a row, while delete matches
 * by title.
 */
package com.telrorix.compass.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class BookmarkStore {
	
	private BookmarkDbHelper dbHelper = null;
	private SQLiteDatabase db = null;
	
	public BookmarkStore(Context context) {
		dbHelper = new BookmarkDbHelper(context);
		
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Runs an unordered query over all rows and reads the one at a zero-based position, so
	 * positions follow SQLite's default row order, as an adapter sized by count would list them.
	 */
	public synchronized PlaceRecord getAt(int position) {
		String[] select = {"rowid", "lat", "lon", "title"};
		Cursor cursor = db.query("pois", select, null, null, null, null, null);
		
		try {
			
			cursor.moveToPosition(position);
			
			int id = cursor.getInt(0);
			float lat = cursor.getFloat(1);
			float lon = cursor.getFloat(2);
			String title = cursor.getString(3);
			
			return new PlaceRecord(lat, lon, title, id);
			
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * When several rows share a title the first one returned wins; null means no match, which
	 * AddEditActivity treats as no clash.
	 */
	public synchronized PlaceRecord findByTitle(String title) {
		String[] select = {"rowid", "lat", "lon"};
		Cursor cursor = db.query("pois", select, "title=?", new String[]{title}, null, null, null);
		
		try {
			if (cursor.getCount() < 1)
				return null;
			
			cursor.moveToFirst();
			
			int id = cursor.getInt(0);
			float lat = cursor.getFloat(1);
			float lon = cursor.getFloat(2);
			
			return new PlaceRecord(lat, lon, title, id);
			
		} finally {
			cursor.close();
		}
	}
	
	public synchronized void close() {
		if (db != null)
			db.close();
	}
	
	/**
	 * poi.id is not written; SQLite assigns the new rowid.
	 */
	public synchronized void add(PlaceRecord poi) {
		ContentValues values = new ContentValues();
		values.put("lat", poi.lat);
		values.put("lon", poi.lon);
		values.put("title", poi.title);
		
		db.insert("pois", null, values);
	}
	
	public synchronized long count() {
		return DatabaseUtils.queryNumEntries(db, "pois");
	}
	
	public synchronized void update(PlaceRecord poi) {
		ContentValues values = new ContentValues();
		values.put("lat", poi.lat);
		values.put("lon", poi.lon);
		values.put("title", poi.title);
		
		db.update("pois", values, "rowid='" + poi.id + "'", null);
	}
	
	/**
	 * Removes every row whose title matches, not just one.
	 */
	public synchronized void delete(String title) {
		db.delete("pois", "title=?", new String[]{title});
	}

}
