/*
 * Tests of the native library's rules through its Java wrappers. They cover Router and RouterState
 * for distance, azimuth and the needle's direction from location, target and heading; Bookmarks
 * for bookmark text; CalleeLookup with Dynamo for the order in which numbers are offered; Distress
 * for arming and panic timing; and ScreenFilter with CompassMath for smoothing. state() samples
 * the router at the current wall-clock time, so each call sees the latest updates.
 */
package com.telrorix.compass.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native library's rules, through the Java wrappers in jni/. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryTest {
    private static Location2 location(float lat, float lon) {
        Location2 location = new Location2();
        location.setLat(lat);
        location.setLon(lon);
        return location;
    }

    private static RouterState state(Router router) {
        return router.getState(System.currentTimeMillis());
    }

    @Test
    public void routerMeasuresTheWayToTheTarget() {
        Router router = new Router();
        // 0.009° of latitude at about 111.2 km per degree is about 1000.8 m.
        router.setTarget(location(52.009f, 13.0f)); // about 1 km north
        router.updateLocation(location(52.0f, 13.0f), 0);
        router.updateMagHeading(90f);
        RouterState state = state(router);

        assertTrue(state.isLocationKnown());
        assertEquals(52.0f, state.getLocation().getLat(), 1e-5);
        assertEquals(1000.8f, state.getDistance(), 10f);
        // The azimuth may come back as 0 or 360; min(a, 360 - a) accepts both.
        assertEquals(0f, Math.min(state.getAzimuth(), 360f - state.getAzimuth()), 0.01f);
        // The phone faces east, so the target lies to its left.
        assertEquals(270f, state.getDirection(), 0.01f);

        // 0.0146° of longitude at 52° N is about 0.0146 × 111.3 km × cos 52° ≈ 1000 m.
        router.setTarget(location(52.0f, 13.0146f)); // about 1 km east
        state = state(router);
        assertEquals(90f, state.getAzimuth(), 0.1f);
        // The direction is the azimuth less the heading: 90 - 90 = 0.
        assertEquals(0f, Math.min(state.getDirection(), 360f - state.getDirection()), 0.1f);
        float distance = state.getDistance();
        router.updateLocation(null, 0); // GPS lost: the way goes on from the last location
        state = state(router);
        assertFalse(state.isLocationKnown());
        // The distance is kept unchanged from the last known location.
        assertEquals(distance, state.getDistance(), 0f);

        router.setTarget(null);
        state = state(router);
        assertEquals(0f, state.getDistance(), 0f);
        assertEquals(0f, state.getAzimuth(), 0f);
        // With no target the azimuth is 0, so the direction is 0 - 90 = -90, or 270.
        assertEquals(270f, state.getDirection(), 0.01f); // north, seen from a phone facing east
    }

    @Test
    public void routerTellsItsDirectionSource() {
        Router router = new Router();
        RouterState state = state(router);
        // A fresh router knows nothing and points at 0.
        assertFalse(state.isLocationKnown() || state.isMagnetic() || state.isFromGps());
        assertEquals(0f, state.getDirection(), 0f);

        Location2 moving = location(52.0f, 13.0f);
        moving.setBearing(45f);
        moving.setSpeed(3f);
        router.updateLocation(moving, 0);
        state = state(router);
        assertTrue(state.isFromGps());
        assertFalse(state.isMagnetic());
        // Moving on a 45° course with no magnetic heading, north lies at 0 - 45 = 315 from the
        // direction of travel.
        assertEquals(315f, state.getDirection(), 0.01f);
        assertEquals(3f, state.getSpeed(), 0f);

        router.updateMagHeading(-10f);
        state = state(router);
        assertTrue(state.isFromGps() && state.isMagnetic());
        // 0 - (-10) = 10: the magnetic heading is used even though the GPS course is still there.
        assertEquals(10f, state.getDirection(), 0.01f); // the magnetic heading wins

        // A fix without bearing or speed gives no course, so isFromGps turns off.
        router.updateLocation(location(52.0f, 13.0f), 0); // standing still: no course
        assertFalse(state(router).isFromGps());
        router.updateLocation(null, 0);
        state = state(router);
        assertFalse(state.isLocationKnown() || state.isFromGps());
        // Losing the fix also clears the speed.
        assertEquals(0f, state.getSpeed(), 0f);
    }

    @Test
    public void bookmarkTextRoundTrips() {
        // Inner and trailing spaces in the title survive the round trip exactly, and the
        // coordinates are written with six decimals.
        String text = Bookmarks.marshall("Old  mill ", 52.520008f, -13.404954f);
        assertTrue(text, text.contains("52.520008,-13.404954"));
        // Text after the coordinates is ignored when reading.
        Bookmark bookmark = Bookmarks.openBookmark(text + " I am here\n\nhttp://example.org");
        assertEquals("Old  mill ", bookmark.getTitle());
        assertEquals(52.520008f, bookmark.getLatitude(), 1e-5);
        assertEquals(-13.404954f, bookmark.getLongitude(), 1e-5);

        bookmark = Bookmarks.openBookmark(Bookmarks.marshall(null, -33.5f, 151.25f));
        assertNull(bookmark.getTitle());
        assertEquals(-33.5f, bookmark.getLatitude(), 1e-5);
        assertEquals(151.25f, bookmark.getLongitude(), 1e-5);

        // Text with no geo part, a non-number, a latitude over 90, a longitude over 180 and null
        // all give null.
        assertNull(Bookmarks.openBookmark("See you at the station at eight"));
        assertNull(Bookmarks.openBookmark("geo:abc,13.4"));
        assertNull(Bookmarks.openBookmark("geo:91.0,13.4"));
        assertNull(Bookmarks.openBookmark("geo:52.0,180.5"));
        assertNull(Bookmarks.openBookmark(null));
    }

    @Test
    public void dynamoOffersTheSetNumberThenTheMostCalled() {
        CalleeLookup lookup = new CalleeLookup();
        // A call with no number is refused.
        assertFalse(lookup.pushCall(null, "Nobody", 1000, 60));
        assertTrue(lookup.pushCall("111", "Ann", 1000, 60));
        assertTrue(lookup.pushCall("222", "Bob", 2000, 100));
        assertTrue(lookup.pushCall("111", "Ann", 3000, 50)); // Ann: 110 s in all
        // Cid and Bob both total 100 s; Cid's later call (5000 against 2000) puts Cid first.
        assertTrue(lookup.pushCall("333", "Cid", 5000, 100)); // ties with Bob, but later

        Dynamo dynamo = new Dynamo();
        // Offered by total call time: Ann 110, then Cid, then Bob; then null once the list is used
        // up.
        assertEquals("111", dynamo.getNumber(null, lookup));
        dynamo.next();
        assertEquals("333", dynamo.getNumber(null, lookup));
        dynamo.next();
        assertEquals("222", dynamo.getNumber(null, lookup));
        dynamo.next();
        assertNull(dynamo.getNumber(null, lookup));

        dynamo.reset();
        // The set number comes first and is not offered again from the ranking, so the order is
        // 333, 111, 222.
        assertEquals("333", dynamo.getNumber("333", lookup));
        dynamo.next();
        assertEquals("111", dynamo.getNumber("333", lookup));
        dynamo.next();
        assertEquals("222", dynamo.getNumber("333", lookup));
        dynamo.next();
        assertNull(dynamo.getNumber("333", lookup));

        dynamo.reset();
        // Without a lookup only the set number is offered, once.
        assertEquals("999", dynamo.getNumber("999", null));
        dynamo.next();
        assertNull(dynamo.getNumber("999", null));
        assertNull(new Dynamo().getNumber(null, null));
    }

    @Test
    public void distressArmsOnFourPressesAndPanicsOnThreeShakes() {
        // The still reading's magnitude is 9.8; the shake's is √(15² + 15² + 9.8²) ≈ 23.4.
        float[] still = {0f, 0f, 9.8f};
        float[] shake = {15f, 15f, 9.8f};
        Distress distress = new Distress();
        distress.setAlertButton(false, 0);
        distress.setAlertButton(true, 1000);
        distress.setAlertButton(true, 1500); // no change: not a press
        // Only changes of the button's state count: the calls at 0, 1000, 2000 and 3000 are
        // presses and the repeat at 1500 is not. Three presses by 2000 do not arm it; the fourth
        // at 3000 does.
        distress.setAlertButton(false, 2000);
        assertFalse(distress.isArmed(2000));
        distress.updateAcceleration(shake, 2100); // not armed: no shake counted
        distress.setAlertButton(true, 3000);
        assertTrue(distress.isArmed(3000));
        // Armed at 3000, it stays armed through 33000 and is off at 33001.
        assertTrue(distress.isArmed(33000));
        assertFalse(distress.isArmed(33001));

        distress.updateAcceleration(shake, 4000);
        distress.updateAcceleration(still, 4200);
        distress.updateAcceleration(shake, 4400);
        assertFalse(distress.isPanic(4400));
        // The third shake, with a still reading between, starts panic.
        distress.updateAcceleration(shake, 4800);
        assertTrue(distress.isPanic(4800));
        assertFalse(distress.isPanic(6001));

        distress.reset();
        assertFalse(distress.isArmed(6001) || distress.isPanic(6001));

        // Presses spread over more than 5 s don't arm it.
        for (int press = 0; press < 4; press++) {
            // States true, false, true, false at 10000 to 16000: four presses over 6 s.
            distress.setAlertButton(press % 2 == 0, 10000 + press * 2000);
        }
        assertFalse(distress.isArmed(16000));
    }

    @Test
    public void screenFilterSmoothsTheShorterWayRound() {
        ScreenFilter filter = new ScreenFilter(11.25f);
        // -10 comes back as 350, since directions are kept in 0 to 360.
        assertEquals(350f, filter.pass(-10f), 1e-3); // the first value is taken as it is
        // 350 to 0 is 10° across north, and half of that gives 355, not the 175 of the long way
        // round.
        assertEquals(355f, filter.pass(0f), 1e-3); // half way across north
        assertEquals(0f, filter.pass(5f), 1e-3);
        // The step of 85 from 0 is applied at once.
        assertEquals(90f, filter.pass(90f), 1e-3); // a big turn is taken at once
        filter.reset();
        assertEquals(0f, filter.getCurrent(), 0f);
        // After reset the next value is again taken as it is.
        assertEquals(200f, filter.pass(200f), 1e-3);
        // A compass direction is the true azimuth less an east declination.
        assertEquals(354f, CompassMath.azimuthToDirection(10f, 16), 1e-3);
    }
}
