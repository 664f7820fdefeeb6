/*
 * Reads the system call log through the content resolver into a list of CallLogEntry objects, one
 * per row, in the order the provider returns the rows.
 */
package com.telrorix.compass.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.LinkedList;
import java.util.List;

public class CallLogReader {
    private Context context = null;
    
    public CallLogReader(Context context) {
        this.context = context;
    }

    public List getCallLog() {
        assert(context != null);
        List itemList = new LinkedList<CallLogEntry>();
        ContentResolver cr = context.getContentResolver();
        // Null projection, selection and sort order ask for all columns, all rows and the
        // provider's default order.
        Cursor cur = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, null);

        try {
            // Column indexes are looked up once, before the loop, so each row is read by index.
            int idxPhoneNumber = cur.getColumnIndex(CallLog.Calls.NUMBER);
            int idxContactName = cur.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int idxOpTime = cur.getColumnIndex(CallLog.Calls.DATE);
            int idxCallDuration = cur.getColumnIndex(CallLog.Calls.DURATION);
            
            // On an empty log moveToFirst is false and the list comes back empty.
            if (cur.moveToFirst()) {
                do {
                    String phoneNumber = cur.getString(idxPhoneNumber);
                    String contactName = cur.getString(idxContactName);
                    long opTime = cur.getLong(idxOpTime);
                    long callDuration = cur.getLong(idxCallDuration);

                    itemList.add(new CallLogEntry(phoneNumber, contactName, opTime, callDuration));
                } while (cur.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when a read throws.
            cur.close();
        }

        return itemList;
    }
}
