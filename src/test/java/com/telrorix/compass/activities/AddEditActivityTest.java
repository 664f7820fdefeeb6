/*
 * Exercises AddEditActivity through its UI: each test fills the title, latitude and longitude
 * fields, presses OK, then checks the dialog shown or what the BookmarkStore holds. The screen is
 * opened with mode 1 to add, mode 2 plus a "poi" PlaceRecord to edit, or a VIEW intent carrying a
 * map link. A BookmarkStore opened per test reads back what the activity saved and is closed after
 * each test.
 */
package com.telrorix.compass.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.telrorix.compass.Phone.dialogMessage;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.telrorix.compass.Phone;
import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddEditActivityTest {
    private BookmarkStore store = null;

    @Before
    public void setUp() {
        store = new BookmarkStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        store.close();
    }

    private static AddEditActivity open(Intent intent) {
        return Robolectric.buildActivity(AddEditActivity.class, intent).setup().get();
    }

    /**
     * Mode 2 with the record puts the screen in edit mode, which the title "Edit bookmark"
     * confirms.
     */
    private static Intent edit(PlaceRecord poi) {
        return new Intent().putExtra("mode", 2).putExtra("poi", poi);
    }

    private static String field(AddEditActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicking OK triggers validation and saving; an invalid field leaves the activity open with a
     * dialog.
     */
    private static void save(AddEditActivity activity, String title, String lat, String lon) {
        ((EditText) activity.findViewById(R.id.title_text)).setText(title);
        ((EditText) activity.findViewById(R.id.lat_text)).setText(lat);
        ((EditText) activity.findViewById(R.id.lon_text)).setText(lon);
        activity.findViewById(R.id.ok_button).performClick();
    }

    /**
     * Coordinates are floats, so they are compared within 1e-5.
     */
    private void assertStored(String title, float lat, float lon) {
        PlaceRecord poi = store.findByTitle(title);
        assertEquals(lat, poi.lat, 1e-5);
        assertEquals(lon, poi.lon, 1e-5);
    }

    @Test
    public void addFromTheBookmarksMenuWithTheCurrentLocation() {
        Location here = new Location("gps");
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        // The current_location extra makes the add screen preload it, in six decimals, with the
        // preloaded notice visible.
        BookmarksActivity list = Robolectric.buildActivity(BookmarksActivity.class,
                new Intent().putExtra("current_location", here)).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_add_bookmark);
        AddEditActivity activity = open(shadowOf(list).getNextStartedActivity());
        assertEquals("Add bookmark", activity.getTitle().toString());
        assertEquals("52.520000", field(activity, R.id.lat_text));
        assertEquals("13.405000", field(activity, R.id.lon_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_location_preloaded).getVisibility());

        // An empty title is reported before anything about the coordinates.
        save(activity, "", "52.52", "13.405");
        assertEquals("Enter a title.", dialogMessage());
        save(activity, "Home", "", "13.405");
        assertEquals("Enter a valid latitude and longitude.", dialogMessage());
        save(activity, "Home", "52,5", "east");
        assertEquals("Enter a valid latitude and longitude.", dialogMessage());
        assertFalse(activity.isFinishing());
        // None of the rejected saves reached the store.
        assertEquals(0, store.count());

        // A decimal comma is read as a point, so "52,5" is stored as 52.5.
        save(activity, "Home", "52,5", "13.25");
        assertTrue(activity.isFinishing());
        assertStored("Home", 52.5f, 13.25f);

        activity = open(new Intent().putExtra("mode", 1));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_location_preloaded).getVisibility());
        save(activity, "Far", "95", "190"); // out of range: CompassMath sanitises
        // Latitude 95 clamps to 90, while longitude 190 wraps round to 190 - 360 = -170.
        assertStored("Far", 90f, -170f);
    }

    @Test
    public void editUpdatesTheSameRow() {
        store.add(new PlaceRecord(1f, 2f, "Camp"));
        AddEditActivity activity = open(edit(store.findByTitle("Camp")));
        assertEquals("Edit bookmark", activity.getTitle().toString());
        assertEquals("Camp", field(activity, R.id.title_text));
        assertEquals("1.000000", field(activity, R.id.lat_text));

        // Renaming updates the same row, so the count stays 1 and the old title no longer
        // resolves.
        save(activity, "Base camp", "3.5", "4.5");
        assertTrue(activity.isFinishing());
        assertEquals(1, store.count());
        assertNull(store.findByTitle("Camp"));
        assertStored("Base camp", 3.5f, 4.5f);
    }

    @Test
    public void savingOntoAStoredTitleAsksFirst() {
        store.add(new PlaceRecord(1f, 2f, "Camp"));
        store.add(new PlaceRecord(5f, 6f, "Lake"));

        // Add with a stored title: Yes overwrites that bookmark.
        AddEditActivity activity = open(new Intent().putExtra("mode", 1));
        save(activity, "Camp", "1.5", "2.5");
        // The question comes before anything is written, and the screen stays open until it is
        // answered.
        assertEquals("A bookmark with this title already exists. Overwrite it?", dialogMessage());
        assertFalse(activity.isFinishing());
        Phone.pressOk();
        assertTrue(activity.isFinishing());
        // Overwriting replaces Camp rather than adding a third row, so the count stays at two.
        assertEquals(2, store.count());
        assertStored("Camp", 1.5f, 2.5f);

        // Edit that keeps its own title: no question.
        ShadowAlertDialog.reset();
        activity = open(edit(store.findByTitle("Camp")));
        save(activity, "Camp", "7", "8");
        // After the reset, a null latest dialog shows that saving under the bookmark's own title
        // asked nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertStored("Camp", 7f, 8f);

        // Edit onto another bookmark's title: Yes leaves one, with the new coordinates.
        activity = open(edit(store.findByTitle("Camp")));
        save(activity, "Lake", "9", "10");
        Phone.pressOk();
        // The edited Camp and the old Lake end up as one Lake row carrying 9, 10.
        assertEquals(1, store.count());
        assertNull(store.findByTitle("Camp"));
        assertStored("Lake", 9f, 10f);
    }

    @Test
    public void addFromAMapLink() {
        // Three accepted forms: an OpenStreetMap marker query, and a Google Maps q parameter with
        // the coordinates split by a comma or a plus sign.
        String[] links = {"https://www.openstreetmap.org/?mlat=52.52&mlon=13.405#map=15/52.52/13.405",
                "https://maps.google.com/maps?q=52.52,13.405", "http://maps.google.com/maps?q=52.52+13.405"};
        for (String link : links) {
            AddEditActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            // The link is the assertion message, so a failure names the form that broke.
            assertEquals(link, "Add bookmark", activity.getTitle().toString());
            assertEquals(link, "", field(activity, R.id.title_text));
            assertEquals(link, "52.520000", field(activity, R.id.lat_text));
            assertEquals(link, "13.405000", field(activity, R.id.lon_text));
        }

        // A host outside the accepted ones is refused; the screen waits for OK and then finishes.
        AddEditActivity activity = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.example.org/maps?q=52.52,13.405")));
        assertEquals("Links of this site are not supported.", dialogMessage());
        assertFalse(activity.isFinishing());
        Phone.pressOk();
        assertTrue(activity.isFinishing());

        // Only the map fragment, with no mlat or mlon, gives no coordinates to read.
        activity = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.openstreetmap.org/#map=15/52.52/13.405")));
        assertEquals("The link holds no valid coordinates.", dialogMessage());
        Phone.pressOk();
        assertTrue(activity.isFinishing());
    }
}
