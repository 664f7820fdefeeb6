/*
 * Keeps one string under the key "smsid" in the log table of the bookmark database, opened
 * writable in the constructor. saveSmsId inserts or updates it, and a null value is ignored, so an
 * existing entry stays. getSmsId returns null when nothing has been saved.
 */
package com.telrorix.compass.bookmarks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PhoneIdentityCache {
	
	private BookmarkDbHelper dbHelper = null;
	private SQLiteDatabase db = null;
	
	private final String cacheKey = "smsid"; 
	
	public PhoneIdentityCache(Context context) {
		dbHelper = new BookmarkDbHelper(context);
		
		db = dbHelper.getWritableDatabase();
	}
	
	private void store(String key, String value) {
		if (value == null)
			return;
		
		ContentValues values = new ContentValues();
		values.put("key", key);
		values.put("value", value);
		
		// The key column is UNIQUE, so a present key is updated rather than inserted a second
		// time.
		if (lookup(key) == null)
			db.insert("log", null, values);
		else
			db.update("log", values, "key='" + key + "'", null);
	}
	
	private String lookup(String key) {
		String[] select = {"value"};
		Cursor cursor = db.query("log", select, "key='" + key + "'", null, null, null, null);
		
		try {
			if (cursor.getCount() < 1)
				return null;
			
			cursor.moveToFirst();
			
			return cursor.getString(0);			
			
		} finally {
			cursor.close();
		}
	}
	
	public void close() {
		db.close();
	}
	
	public synchronized void saveSmsId(String smsId) {
		store(cacheKey, smsId);
	}
	
	public synchronized String getSmsId() {
		return lookup(cacheKey);
	}

}
