/*
 * Stand-in for the phone's own SMS, call-log and contacts providers, which Robolectric lacks.
 * Rows are really stored in SQLite and queried; only what the app calls is served:
 * content://sms/inbox and content://sms/sent, CallLog.Calls.CONTENT_URI and
 * ContactsContract.CommonDataKinds.Phone.CONTENT_URI.
 */
package com.telrorix.compass.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

public class PhoneProvider extends ContentProvider {
    private SQLiteDatabase db = null;

    /** Registers one stand-in for each provider authority, as the phone would have them. */
    public static void registerAll() {
        for (String authority : new String[] {"sms", CallLog.AUTHORITY, ContactsContract.AUTHORITY}) {
            Robolectric.buildContentProvider(PhoneProvider.class).create(authority);
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, address TEXT,"
                + " body TEXT, date INTEGER)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT,"
                + " date INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, data1 TEXT, display_name TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        switch (uri.getAuthority()) {
            case "sms":
                return "sms";
            case CallLog.AUTHORITY:
                return "calls";
            default:
                return "phones";
        }
    }

    /** The SMS box a URI names, as the provider's message type: 1 inbox, 2 sent. */
    private static String smsType(Uri uri) {
        return "sent".equals(uri.getLastPathSegment()) ? "2" : "1";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (table(uri).equals("sms")) {
            selection = "type=?" + (selection == null ? "" : " AND (" + selection + ")");
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = smsType(uri);
            for (int i = 1; i < args.length; i++) {
                args[i] = selectionArgs[i - 1];
            }
            selectionArgs = args;
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (table(uri).equals("sms")) {
            row.put("type", smsType(uri));
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No row is changed and 0 is returned, where the phone's providers update the matching
        // rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted, unlike the phone's providers.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
