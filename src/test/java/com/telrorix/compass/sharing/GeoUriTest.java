/*
 * Tests that each map-link host formats a point and that GeoUriFactory picks the same handler back
 * from the link it produced. The tests also check which hosts and links are refused with null, and
 * that the Google handler accepts a comma between the coordinates. Coordinates go out with six
 * decimals, so a round trip keeps them to within 1e-6.
 */
package com.telrorix.compass.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoUriTest {
    private static void assertRoundTrip(String expectedUri, String host) {
        String uri = GeoUriFactory.forHost(host).formatUri(52.520008f, -13.404954f);
        assertEquals(expectedUri, uri);
        GeoPoint point = GeoUriFactory.forUri(uri).parseUri(uri);
        assertEquals(52.520008f, point.latitude, 1e-6);
        assertEquals(-13.404954f, point.longitude, 1e-6);
    }

    @Test
    public void mapLinksFormatAndParseBack() {
        assertRoundTrip("http://www.openstreetmap.org/?mlat=52.520008&mlon=-13.404954",
                "www.openstreetmap.org");
        assertRoundTrip("https://maps.google.com/maps?q=52.520008+-13.404954", "maps.google.com");
        // "-" is the setting for no map link, so it has no handler.
        assertNull(GeoUriFactory.forHost("-"));
        assertNull(GeoUriFactory.forUri("https://example.org/?mlat=1&mlon=2"));

        // An OpenStreetMap link without mlat and mlon, and a Google query by place name, give no
        // point.
        assertNull(new OpenStreetMapUriHandler().parseUri("http://www.openstreetmap.org/#map=5/52/13"));
        assertNull(new GoogleMapsUriHandler().parseUri("https://maps.google.com/maps?q=Berlin"));
        assertEquals(7.25f, new GoogleMapsUriHandler()
                .parseUri("https://maps.google.com/maps?q=12.5,7.25").longitude, 0f);
    }
}
