/*
 * Dialog click handler that deletes one named bookmark from the store, then reloads the list
 * adapter and has the activity update its empty view, so the screen follows the store.
 */
package com.telrorix.compass.activities;

import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.ui.HistoryAdapter;

class BookmarkDeleteListener implements android.content.DialogInterface.OnClickListener
{
    final BookmarksActivity activity;
    final BookmarkStore store;
    final String bookmarkName;
    final HistoryAdapter bookmarkList;

    BookmarkDeleteListener (BookmarksActivity newActivity,
                                   BookmarkStore newStore,
                                   String newBookmarkName,
                                   HistoryAdapter newBookmarkList)
    {
        activity = newActivity;
        store = newStore;
        bookmarkName = newBookmarkName;
        bookmarkList = newBookmarkList;
    }

    @Override
    public void onClick (android.content.DialogInterface dialog, int which)
    {
        // The refresh and empty-view update come after the delete so they see the store without
        // this bookmark; which dialog button was pressed is not checked.
        store.delete(bookmarkName);
        bookmarkList.refresh();
        activity.updateEmptyView ();
    }

}
