package com.telrorix.compass.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telrorix.compass.activities.ImportActivityTest;
import com.telrorix.compass.stubs.PhoneProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReaderTest {
    @Test
    public void findsTheOldestBookmarkMessageAfterAnIdComparedAsANumber() {
        PhoneProvider.registerAll();
        // The id 9 against 10 is the case a string compare gets wrong: "10" sorts before "9".
        ImportActivityTest.receiveSms(9, "+111", "A geo:1.000000,1.000000", 1000);
        ImportActivityTest.receiveSms(10, "+111", "B geo:2.000000,2.000000", 2000);
        // A message with no geo URI is skipped, so the search after id 10 lands on 12.
        ImportActivityTest.receiveSms(11, "+111", "Lunch at noon?", 3000);
        ImportActivityTest.receiveSms(12, "+222", "geo:3.000000,3.000000 here", 4000);
        SmsReader reader = new SmsReader(RuntimeEnvironment.getApplication());

        assertEquals("12", reader.getLatestMessageId());
        assertEquals("A", reader.findMessage(null, -1).title);
        assertEquals("B", reader.findMessage("9", -1).title);
        SmsMessage last = reader.findMessage("10", -1);
        assertEquals("12", last.messageId);
        // Message 12 starts with the geo URI, so it has no title.
        assertNull(last.title);
        assertEquals("+222", last.address);
        assertNull(reader.findMessage("12", -1));
        // With a count of 1 only message 12 is looked at.
        assertEquals("12", reader.findMessage(null, 1).messageId); // only the newest is read
    }
}
