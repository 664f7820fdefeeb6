package com.telrorix.compass.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.jni.Bookmarks;

/** Code to read the inbox to find new messages with geographic
 * data embedded. */

public class SmsReader {
    private Context context = null;

    public SmsReader(Context ctx) {
        this.context = ctx;
    }

    /** Find a message in the inbox with valid geodata.
     *  @param afterId      If set, only consider messages that come after
     *                      the specified ID (increasing). If not set, every
     *                      candidate message in the inbox will be checked.
     *  @param maxResults   Maximum number of messages to query, or 0 or less
     *                      for no limit.
     *  @return             A single candidate message if there is one, or
     *                      null if none could be found. */
    public SmsMessage findMessage(String afterId, int maxResults) {
        SmsMessage result = null;
        // Queries the inbox only, not sent or draft messages.
        Uri uriSms = Uri.parse("content://sms/inbox");
        ContentResolver cr = this.context.getContentResolver();
        
        // Get the inbox messages sorted by date, newest first
        Cursor cur = cr.query(uriSms, new String[] { "_id", "address",
                "body", "date" }, null, null, "date DESC" + ((maxResults > 0) ? (" LIMIT " + String.valueOf(maxResults)) : ""));
        try {
            boolean enumerate = (afterId == null);

            // The cursor is walked from last to first, so messages are checked oldest first. The
            // first match is therefore the oldest geo message after afterId.
            if (cur.moveToLast() == true) {
                do {
                    String messageId = cur.getString(0);
                    String messageAddr = cur.getString(1);
                    String messageBody = cur.getString(2);
                    long messageDate = cur.getLong(3);

                    // IDs are compared as integers, so "10" counts as after "9". A non-numeric ID
                    // throws NumberFormatException.
                    if ((enumerate == false) && (afterId != null)) {
                        int savedId = Integer.valueOf(afterId);
                        int newId = Integer.valueOf(messageId);

                        // Once a newer ID has been seen, enumeration stays on for every later row,
                        // even ones with a smaller ID.
                        enumerate = (savedId < newId);
                    }

                    // Check the message for geo content, but only if it
                    // comes after the given ID.
                    if (enumerate) {
                        // Messages whose body does not yield a place record are skipped.
                        PlaceRecord r = PlaceRecord.fromBookmark(Bookmarks.openBookmark(messageBody));

                        if (r != null) {
                            result = new SmsMessage(messageAddr, messageDate, messageId, r);
                            break;
                        }
                    }
                } while (cur.moveToPrevious() == true);
            }
        } finally {
            cur.close();
        }

        return result;
    }

    /** Get the ID of the most recent message. */
    public String getLatestMessageId() {
        String result = null;
        Uri uriSms = Uri.parse("content://sms/inbox");
        ContentResolver cr = this.context.getContentResolver();
        // "Most recent" is by date, which need not be the highest ID.
        Cursor cur = cr.query(uriSms, new String[] { "_id" },
                null, null, "date DESC LIMIT 1");
        try {
            if (cur.moveToFirst())
                result = cur.getString(0);
        } finally {
            cur.close();
        }

        return result;
    }
}
