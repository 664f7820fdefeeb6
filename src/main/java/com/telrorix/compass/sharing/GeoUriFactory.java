package com.telrorix.compass.sharing;

import android.net.Uri;

public class GeoUriFactory
{
    /** Find a URI handler by its hostname. */
    public static GeoUriHandler forHost (String host)
    {
        GeoUriHandler handler = null;
        // Exact host match; any other host name gives null.
        if (host.equals ("www.openstreetmap.org"))
        {
            handler = new OpenStreetMapUriHandler ();
        }
        else if (host.equals ("maps.google.com"))
        {
            handler = new GoogleMapsUriHandler ();
        }
        return handler;
    }

    /** Find a URI handler for a URI string. */
    public static GeoUriHandler forUri (String uri)
    {
        Uri parsedUri = Uri.parse (uri);

        GeoUriHandler found = null;

        // A URI without a host has no handler.
        if (parsedUri.getHost () == null)
        {
            return found;
        }
        // Substring match, so subdomains also qualify.
        if (parsedUri.getHost ().indexOf ("openstreetmap.org") >= 0)
        {
            found = new OpenStreetMapUriHandler ();
        }
        else if (parsedUri.getHost ().indexOf ("maps.google.com") >= 0)
        {
            found = new GoogleMapsUriHandler ();
        }

        return found;
    }

}
