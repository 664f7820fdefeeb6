package com.telrorix.compass.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;

/** Adapter class that can be used to bind history items (location records)
 * to a list view. */
public class HistoryAdapter extends BaseAdapter {
    private Context context = null;
    private BookmarkStore history = null; 
    /**
     * Cached store size; getCount and item positions follow it until refresh is called.
     */
    private int count = 0;

    public HistoryAdapter(Context ctx, BookmarkStore bs) {
        this.context = ctx;
        this.history = bs;
        count = (int)this.history.count();
    }

    public void refresh() {
        count = (int)this.history.count();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int pos) {
        // Show the items of the store in reverse order.
        return this.history.getAt((count - pos) - 1);
    }

    @Override
    public long getItemId(int pos) {
        // The ID is the index in the store, not the list position.
        return (count - pos) - 1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View resultView = convertView;

        if (resultView == null) {
            // Use the standard two-line list item layout.
            LayoutInflater inflater = LayoutInflater.from(this.context);
            resultView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        // Set up the text for the view
        PlaceRecord bk = (PlaceRecord)this.getItem(pos);
        TextView text1 = resultView.findViewById(android.R.id.text1);
        TextView text2 = resultView.findViewById(android.R.id.text2);

        text1.setText(bk.title);
        text2.setText(GeoFormatter.formatLocation(this.context, bk.lat, bk.lon));
        // The tag carries the record so click handlers can read it from the view.
        resultView.setTag(bk);

        return resultView;
    }
}
