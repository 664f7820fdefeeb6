/*
 * Location record built from an SMS: copies latitude, longitude and title from the decoded
 * PlaceRecord and adds the sender address, message ID and date.
 */
package com.telrorix.compass.phone;

import com.telrorix.compass.bookmarks.PlaceRecord;

/** Representation of an SMS message including location data.
 */

public class SmsMessage extends PlaceRecord {
    public String address;
    public String messageId;
    public long date;

    public SmsMessage(String address, long date, String messageId, PlaceRecord r) {
        super(r.lat, r.lon, r.title);
        this.address = address;
        this.messageId = messageId;
        this.date = date;
    }
}
