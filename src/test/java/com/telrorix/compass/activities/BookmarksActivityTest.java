/*
 * Checks BookmarksActivity's list and its per-row context menu. Bookmarks are stored and the store
 * closed before the activity is created. The menu is driven by building a ContextMenuBuilder and
 * calling the activity's onCreateContextMenu and onContextItemSelected directly, with menu info
 * naming the pressed row.
 */
package com.telrorix.compass.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.telrorix.compass.Phone.dialogMessage;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.telrorix.compass.Phone;
import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {
    private BookmarksActivity activity = null;

    private ListView list() {
        return (ListView) activity.findViewById(R.id.pois_layout);
    }

    /**
     * getChildAt returns the laid-out row view, so this reads the text that row shows.
     */
    private String row(int position, int textId) {
        return ((TextView) list().getChildAt(position).findViewById(textId)).getText().toString();
    }

    /** Long-press a row and pick an item from its context menu, as the framework does. */
    private void longPressAndPick(int position, int itemId) {
        View row = list().getChildAt(position);
        ContextMenu menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, list(),
                new AdapterView.AdapterContextMenuInfo(row, position, position));
        activity.onContextItemSelected(menu.findItem(itemId));
    }

    @Test
    public void listShowsNewestFirstAndItsRowMenuSendsEditsAndDeletes() {
        BookmarkStore store = new BookmarkStore(RuntimeEnvironment.getApplication());
        store.add(new PlaceRecord(52.52f, 13.405f, "Older"));
        store.add(new PlaceRecord(-33.5f, 151.25f, "Newer"));
        store.close();
        activity = Robolectric.setupActivity(BookmarksActivity.class);
        assertEquals("Bookmarks", activity.getTitle().toString());
        assertEquals(2, list().getCount());
        // Newer was added second and appears first, so the list runs newest first.
        assertEquals("Newer", row(0, android.R.id.text1));
        // The second line shows latitude and longitude in six decimals, joined by a comma and a
        // space.
        assertEquals("-33.500000, 151.250000", row(0, android.R.id.text2));
        assertEquals("Older", row(1, android.R.id.text1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bookmarks_nothing_here).getVisibility());

        longPressAndPick(1, R.id.menu_send_bookmark);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // The body is the title, a space and a geo URI of the coordinates, the form the import
        // screen reads back.
        assertEquals("Older geo:52.520000,13.405000", sms.getStringExtra("sms_body"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app can send
        // With activity checking on and nothing to handle the SMS intent, the same send ends in a
        // dialog instead.
        longPressAndPick(1, R.id.menu_send_bookmark);
        assertEquals("No app on this phone can send the message.", dialogMessage());

        longPressAndPick(1, R.id.menu_edit_bookmark);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("mode", -1));
        assertEquals("Older", ((PlaceRecord) edit.getSerializableExtra("poi")).title);

        // Each delete removes row 0, so once Newer goes, Older moves up to row 0 and is asked
        // about next.
        for (String title : new String[] {"Newer", "Older"}) {
            longPressAndPick(0, R.id.menu_delete_bookmark);
            assertEquals("Delete the bookmark \"" + title + "\"?", dialogMessage());
            Phone.pressOk();
        }
        // Emptying the list brings back the nothing-here notice.
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmarks_nothing_here).getVisibility());
    }
}
