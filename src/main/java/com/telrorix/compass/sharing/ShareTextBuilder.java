/*
 * Builds the text for sharing a place: the marshalled bookmark title and coordinates, an optional
 * status after a space, and, when the sharing preference names a known map host, a blank line and
 * that service's link for the same coordinates.
 */
package com.telrorix.compass.sharing;

import android.preference.PreferenceManager;

import com.telrorix.compass.jni.Bookmarks;
import com.telrorix.compass.bookmarks.PlaceRecord;

public class ShareTextBuilder
{
    public static String buildShareText (android.content.Context context,
                                         PlaceRecord point,
                                         String status)
    {
        StringBuilder builder = new StringBuilder ();

        builder.append (Bookmarks.marshall (point.title,
                                            point.lat,
                                            point.lon));

        // A null status adds nothing, not even the separating space.
        if (status != null)
        {
            builder.append (" ");
            builder.append (status);
        }

        android.content.SharedPreferences values =
            PreferenceManager.getDefaultSharedPreferences (context);

        // GeoUriFactory.forHost matches the stored value exactly as a host name, so an unset
        // preference or any other host adds no link.
        String serviceName = values.getString ("pref_sharing_uri", "");

        GeoUriHandler handler = GeoUriFactory.forHost (serviceName);

        if (handler != null)
        {
            builder.append ("\n\n");
            builder.append (handler.formatUri (point.lat, point.lon));
        }

        return builder.toString ();
    }

}
