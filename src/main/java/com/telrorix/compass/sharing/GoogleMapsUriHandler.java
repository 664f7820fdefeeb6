/*
 * Reads and writes map links that carry the point in the q query parameter: parsing takes the
 * coordinates from q and returns null for any missing or malformed value, while formatting builds
 * an https link with both formatted coordinates joined by a plus sign.
 */
package com.telrorix.compass.sharing;

import android.net.Uri;

import com.telrorix.compass.ui.GeoFormatter;

public class GoogleMapsUriHandler implements GeoUriHandler
{
    /** Get the location from a URI. */
    @Override
    public GeoPoint parseUri (String uriString)
    {
        GeoPoint found = null;

        Uri parsedUri = Uri.parse (uriString);

        String query = parsedUri.getQueryParameter ("q");
        // replace strips every "loc:" occurrence, not only a leading one; for q=loc:48.85,2.35
        // this leaves 48.85,2.35.
        String latlon = query != null ? query.replace ("loc:", "") : null;

        if (latlon != null && latlon.length () >= 1)
        {
            // The coordinates are separated by a comma or by a space.
            String[] coordinates = latlon.split (",");
            // A comma split is tried first and the space split only when it yields fewer than two
            // parts, so 48.85,2.35 gives 48.85 and 2.35; parts past the second are ignored.
            if (coordinates.length < 2)
            {
                coordinates = latlon.split (" ");
                if (coordinates.length < 2)
                {
                    return null;
                }
            }

            float latitude = 0;
            float longitude = 0;

            try
            {
                latitude = Float.parseFloat (coordinates[0]);
                longitude = Float.parseFloat (coordinates[1]);
            }
            catch (NumberFormatException oops)
            {
                // A non-numeric part makes the whole parse return null rather than a partial
                // point.
                oops.printStackTrace ();
                return null;
            }

            found = new GeoPoint (latitude, longitude);
        }
        return found;
    }

    /** Generate a location URI for sharing. */
    @Override
    public String formatUri (float latitude, float longitude)
    {
        return "https://" +
               "maps.google.com" +
               "/maps?q=" + GeoFormatter.formatCoordinate (latitude) +
               "+" + GeoFormatter.formatCoordinate (longitude);
    }

}
