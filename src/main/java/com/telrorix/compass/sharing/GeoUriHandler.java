package com.telrorix.compass.sharing;

/**
 * Each implementation reads and writes one map service's link format.
 */
public interface GeoUriHandler
{
    /** Get the location from a URI. */
    public GeoPoint parseUri (String uriString);

    /** Generate a location URI for sharing. */
    public String formatUri (float latitude, float longitude);

}
