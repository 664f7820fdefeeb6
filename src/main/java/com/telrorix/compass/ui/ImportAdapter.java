package com.telrorix.compass.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telrorix.compass.R;
import com.telrorix.compass.bookmarks.BookmarkStore;
import com.telrorix.compass.bookmarks.PlaceRecord;
import com.telrorix.compass.phone.SmsMessage;
import com.telrorix.compass.phone.SmsReader;

import java.util.LinkedList;
import java.util.List;

/** Adapter class used to bind incoming data to a list view for data import. */
public class ImportAdapter extends BaseAdapter {
    private Context context = null;
    private List items = null;
    private BookmarkStore history = null;

    /**
     * Builds the list of inbox messages holding geo data, newest first.
     */
    public ImportAdapter(Context ctx, BookmarkStore bs) {
        this.context = ctx;
        this.history = bs;

        // Pull the messages in, the latest being first
        SmsMessage msg = null;
        SmsReader reader = new SmsReader(ctx);
        String lastId = null;
        
        items = new LinkedList();
        
        // Each call resumes after the previous match's ID and rescans the inbox. The loop ends
        // when no further match is found.
        do {
            // Get the next SMS message, consider the ID field when doing so
            msg = reader.findMessage(lastId, -1);

            if (msg != null) {
                lastId = msg.messageId;
            } else {
                lastId = null;
            }

            // Prepend each new message to the list so the latest one that
            // can be decoded is on top.
            if (msg != null) {
                // Matches arrive oldest first, so inserting at the front leaves the newest on top.
                items.add(0, msg);
            }
        } while (lastId != null);
    }

    /** Get the display name for a message.
     *  @param msg      The message to get the name for.
     *  @return         The record's name if it has one, or the sender's
     *                  address if not. */
    public static String getDisplayName(SmsMessage msg) {
        return (msg.title != null) ? msg.title : msg.address;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The ID is just the position, since messages have no stable index here.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View resultView = convertView;

        if (resultView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            resultView = inflater.inflate(R.layout.layout_import_item, parent, false);
        }

        // Set up the text for the view
        ImportView uiView = (ImportView)resultView;
        TextView text1 = uiView.getText1();
        TextView text2 = uiView.getText2();
        CheckBox checkBox = uiView.getCheckBox();
        SmsMessage bkSms = (SmsMessage)this.getItem(pos);
        String displayName = ImportAdapter.getDisplayName(bkSms);

        text1.setText(displayName);
        text2.setText(GeoFormatter.formatLocation(this.context, bkSms.lat, bkSms.lon));

        // A history entry with the same name and the same coordinates means
        // the message is already imported: show it checked and disabled.
        // Otherwise leave it unchecked and enabled.
        PlaceRecord collision = this.history.findByTitle(displayName);
        // Coordinates must match exactly as floats; any difference counts as a new place.
        boolean isNew = (collision == null) || 
                (collision.lat != bkSms.lat) || (collision.lon != bkSms.lon);

        checkBox.setChecked(isNew ? false : true);
        // Disabling also clears focusability in ImportView, so imported rows cannot be focused.
        uiView.setEnabled(isNew);
        resultView.setTag(bkSms);

        return resultView;
    }
}
