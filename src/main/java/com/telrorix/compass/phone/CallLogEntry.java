package com.telrorix.compass.phone;

/**
 * One call log row: date in milliseconds since the epoch and duration in seconds, as the provider
 * stores them.
 */
public class CallLogEntry {
    public String number;  ///< Caller's phone number
    public String name;    ///< Name of the caller
    public long date;      ///< Date of the call
    public long duration;  ///< Call duration

    public CallLogEntry(String number, String name, long date, long duration) {
        this.number = number;
        this.name = name;
        this.date = date;
        this.duration = duration;
    }
}
