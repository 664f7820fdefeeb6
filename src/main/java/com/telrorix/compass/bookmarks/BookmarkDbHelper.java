/*
 * Opens the SQLite file pois.db at schema version 6, creating a pois table of coordinates and
 * titles and a log table of unique keys. An upgrade drops and recreates only log, so bookmarks are
 * kept.
 */
package com.telrorix.compass.bookmarks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkDbHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 6;
	private static final String DATABASE_NAME = "pois.db";
	
	public BookmarkDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// pois declares no key column, so rows are addressed by SQLite's implicit rowid.
		db.execSQL("CREATE TABLE pois (lat REAL NOT NULL, lon REAL NOT NULL, title)");
		db.execSQL("CREATE TABLE log (key NOT NULL UNIQUE, value)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE log");
		db.execSQL("CREATE TABLE log (key NOT NULL UNIQUE, value)");
	}
}
