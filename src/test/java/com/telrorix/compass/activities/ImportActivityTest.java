/*
 * Tests ImportActivity, which lists inbox messages carrying a geo URI and turns a tapped one into
 * a bookmark, and the compass's watch for such messages. Messages go into the inbox provider
 * PhoneProvider registers; a BookmarkStore opened alongside shows how each row compares with what
 * is stored. PhoneIdentityCache holds the id of the last message the compass has seen.
 */
package com.telrorix.compass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.telrorix.compass.Phone;
import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PhoneIdentityCache;
import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.stubs.PhoneProvider;
import com.telrorix.compass.ui.ImportView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    private ImportActivity activity = null;

    @Before
    public void setUp() {
        PhoneProvider.registerAll();
    }

    /** A message arriving in the inbox, as the phone stores it. */
    public static void receiveSms(long id, String address, String body, long date) {
        // The row gets the given id, sender, text and date, so tests control both list order and
        // the remembered id.
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Uri.parse("content://sms/inbox"), values);
    }

    private ImportView row(int position) {
        return (ImportView) ((ListView) activity.findViewById(R.id.imports_layout))
                .getChildAt(position);
    }

    private void open() {
        activity = Robolectric.setupActivity(ImportActivity.class);
    }

    @Test
    public void importListsBookmarkMessagesNewestFirstAndStoresTheTappedOne() {
        open();
        // An empty inbox shows the nothing-here notice.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.import_nothing_here).getVisibility());

        receiveSms(1, "+111", "Tower geo:52.530000,13.400000 see you there", 1000);
        receiveSms(2, "+222", "Lunch at noon?", 2000);
        receiveSms(3, "+333", "geo:-33.500000,151.250000", 3000);
        BookmarkStore store = new BookmarkStore(RuntimeEnvironment.getApplication());
        store.add(new PlaceRecord(1f, 2f, "Tower"));
        open();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.import_nothing_here).getVisibility());
        assertEquals("Import bookmarks from SMS", activity.getTitle().toString());
        // The lunch message has no geo URI, so only two of the three messages are listed.
        assertEquals(2, ((ListView) activity.findViewById(R.id.imports_layout)).getCount());
        // Message 3 has no text before its geo URI, so the sender's number is used as the title.
        assertEquals("+333", row(0).getText1().getText().toString());
        assertEquals("-33.500000, 151.250000", row(0).getText2().getText().toString());
        assertEquals("Tower", row(1).getText1().getText().toString());
        // A stored "Tower" at other coordinates leaves this row open to import and unticked.
        assertTrue(row(1).isEnabled());
        assertFalse(row(1).isChecked());

        shadowOf((ListView) activity.findViewById(R.id.imports_layout)).performItemClick(1);
        // Gives the import 100 ms to finish before the row is read again.
        Phone.runFor(100);
        assertTrue(row(1).isChecked());
        assertFalse(row(1).isEnabled());
        assertEquals(1, store.count()); // the stored "Tower" got the new coordinates
        assertEquals(52.53f, store.findByTitle("Tower").lat, 1e-5);
        store.close();
    }

    @Test
    public void rowsAlreadyImportedShowTickedAndDisabled() {
        receiveSms(1, "+111", "Tower geo:52.530000,13.400000", 1000);
        receiveSms(2, "+111", "Camp geo:1.000000,2.000000", 2000);
        BookmarkStore store = new BookmarkStore(RuntimeEnvironment.getApplication());
        store.add(new PlaceRecord(52.53f, 13.40f, "Tower"));
        // Camp matches by title but not by longitude, 2.0 against 2.5.
        store.add(new PlaceRecord(1f, 2.5f, "Camp")); // same name, other place
        store.close();
        open();
        // Camp's date 2000 is later than Tower's 1000, so it is row 0.
        assertEquals("Camp", row(0).getText1().getText().toString());
        assertTrue(row(0).isEnabled() && !row(0).isChecked());
        // Tower matches in title and both coordinates, so it shows as already imported.
        assertTrue(!row(1).isEnabled() && row(1).isChecked());
    }

    @Test
    public void compassOpensImportWhenABookmarkMessageArrives() {
        receiveSms(1, "+111", "Lunch at noon?", 1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .setup();
        Phone.runFor(1500); // the first check remembers the latest message
        PhoneIdentityCache seen = new PhoneIdentityCache(RuntimeEnvironment.getApplication());
        assertEquals("1", seen.getSmsId());

        receiveSms(2, "+222", "Tower geo:52.530000,13.400000", 2000);
        Intent started = null;
        // Polls in 500 ms steps for up to 15 s, stopping as soon as the compass has started an
        // activity.
        for (int waited = 0; started == null && waited < 15000; waited += 500) {
            Phone.runFor(500); // the task checks every tenth pass, one pass a second
            started = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertEquals(ImportActivity.class.getName(), started.getComponent().getClassName());
        // The remembered id moves to the new message once import has been opened for it.
        assertEquals("2", seen.getSmsId());
        seen.close();
        Phone.close(controller);
    }
}
