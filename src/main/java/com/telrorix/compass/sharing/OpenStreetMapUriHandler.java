/*
 * Reads and writes map links that carry the point in mlat and mlon query parameters; parsing needs
 * both present and non-empty, and formatting puts the formatted coordinates back into those same
 * parameters.
 */
package com.telrorix.compass.sharing;

import android.net.Uri;

import com.telrorix.compass.ui.GeoFormatter;

public class OpenStreetMapUriHandler implements GeoUriHandler
{
    /** Get the location from a URI. */
    @Override
    public GeoPoint parseUri (String uriString)
    {
        GeoPoint found = null;

        Uri parsedUri = Uri.parse (uriString);

        String latitudeString = parsedUri.getQueryParameter ("mlat");
        String longitudeString = parsedUri.getQueryParameter ("mlon");

        float latitude = 0;
        float longitude = 0;

        // If either value is missing or empty, found stays null and is returned.
        if (latitudeString != null &&
            latitudeString.length () >= 1 &&
            longitudeString != null &&
            longitudeString.length () >= 1)
        {
            try
            {
                latitude = Float.parseFloat (latitudeString);
                longitude = Float.parseFloat (longitudeString);
            }
            catch (NumberFormatException oops)
            {
                oops.printStackTrace ();
                // found is still null here, so a non-numeric value yields no point at all.
                return found;
            }

            found = new GeoPoint (latitude, longitude);
        }
        return found;
    }

    /** Generate a location URI for sharing. */
    @Override
    public String formatUri (float latitude, float longitude)
    {
        // The result is the OpenStreetMap host followed by mlat and mlon parameters, the same ones
        // parseUri reads back.
        return "http://www.openstreetmap.org/?" +
               "mlat=" + GeoFormatter.formatCoordinate (latitude) +
               "&mlon=" + GeoFormatter.formatCoordinate (longitude);
    }

}
