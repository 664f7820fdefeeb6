package com.telrorix.compass.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.telrorix.compass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookmarksActivityTest {
    @Test
    public void emptyListShowsPlaceholder() {
        BookmarksActivity activity = Robolectric.setupActivity(BookmarksActivity.class);

        assertEquals(0, ((ListView) activity.findViewById(R.id.pois_layout)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmarks_nothing_here).getVisibility());
        assertEquals("Bookmarks", activity.getTitle().toString());
    }
}
