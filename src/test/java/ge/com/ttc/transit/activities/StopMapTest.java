/*
 * Tests the stop map screen in the three modes its intent extras pick: with "stopId" it returns a
 * tapped stop, with "stops" it returns a double-tapped point, and with neither it browses stops,
 * redrawing them by zoom, following GPS fixes and listing arrivals in a bubble. Expected values
 * come from queries on the same database, so the checks follow the data rather than fixed lists.
 * bubble() shifts the default time zone so that the screen's clock reads a chosen weekday at
 * 10:00.
 */
package ge.com.ttc.transit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.OverlayItem;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.TestSupport;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StopMapTest {

    @Before
    public void database() throws Exception {
        TestSupport.installDatabase();
    }

    /**
     * setClass changes the given intent in place to target SimpleContentActivity, so callers only
     * add the extras that choose the mode.
     */
    private SimpleContentActivity open(Intent intent) throws Exception {
        SimpleContentActivity activity = Robolectric.buildActivity(SimpleContentActivity.class,
                intent.setClass(TestSupport.context(), SimpleContentActivity.class)).setup().get();
        TestSupport.waitFor(() -> true);
        return activity;
    }

    private static MapView map(Activity activity) {
        return (MapView) activity.findViewById(R.id.map);
    }

    /** Taps the marker of the stop with the given p_id on the map's stop overlay. */
    private static void tapStop(MapView map, String pId) {
        // The stop markers are overlay 0 here, and their snippet holds the stop's p_id.
        DefaultItemizedOverlay stops = (DefaultItemizedOverlay) map.getOverlays().get(0);
        for (int i = 0; i < stops.size(); i++) {
            OverlayItem item = stops.getItem(i);
            if (item.getSnippet().equals(pId)) {
                RouteMapTest.tap(map, map.getProjection().toPixels(item.getPoint(), null));
                return;
            }
        }
        // A missing marker fails the test instead of letting it pass without a tap.
        throw new AssertionError("no marker for stop " + pId);
    }

    @Test
    public void aStopTappedOnThePickerIsReturned() throws Exception {
        SimpleContentActivity picker = open(new Intent().putExtra("stopId", true));
        MapView map = map(picker);
        // The picker opens at zoom 15 with its centre latitude within 1e-4 of 41.7.
        assertEquals(15, map.getZoomLevel());
        assertEquals(41.7, map.getMapCenter().getLatitude(), 1e-4);

        // Tapping stop 4 must finish the picker with RESULT_OK, p_id "4" and location "stop".
        tapStop(map, "4");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("4", shadowOf(picker).getResultIntent().getStringExtra("p_id"));
        assertEquals("stop", shadowOf(picker).getResultIntent().getStringExtra("location"));
    }

    @Test
    public void theStopsAreDrawnByZoomAndTheMapFollowsTheGpsFix() throws Exception {
        SimpleContentActivity map = open(new Intent());
        MapView view = map(map);
        DefaultItemizedOverlay markers = (DefaultItemizedOverlay) view.getOverlays().get(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < markers.size(); i++) {
            titles.add(markers.getItem(i).getTitle() + "|" + markers.getItem(i).getSnippet());
        }
        // At first the markers must be exactly the stops whose squared distance from (41.7, 44.8)
        // is under 0.0004515, a radius of about 0.02125 degrees; they are compared as a
        // "name|p_id" list, so count and order must both match the query.
        assertEquals(TestSupport.query("select name_eng, p_id from stops where (latitude - 41.7) * (latitude - 41.7)"
                + " + (longitude - 44.8) * (longitude - 44.8) < 0.0004515"), titles);

        // At zoom 14 the count must match the wider 0.001 bound, a radius of about 0.0316 degrees,
        // and markers carry no title.
        view.getController().setZoom(14);
        TestSupport.waitFor(() -> true);
        DefaultItemizedOverlay icons = (DefaultItemizedOverlay) view.getOverlays().get(0);
        assertEquals(TestSupport.query("select p_id from stops where (latitude - 41.7) * (latitude - 41.7)"
                + " + (longitude - 44.8) * (longitude - 44.8) < 0.001").size(), icons.size());
        assertEquals(null, icons.getItem(0).getTitle());

        LocationManager gps = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.7214);
        here.setLongitude(44.7984);
        // A simulated fix must recentre the map on 41.7214 and bring the zoom back to 15.
        shadowOf(gps).simulateLocation(here);
        TestSupport.waitFor(() -> true);
        assertEquals(41.7214, view.getMapCenter().getLatitude(), 1e-9);
        assertEquals(15, view.getZoomLevel());

        // Moving the centre away and pressing follow-me must bring it back to the fix's longitude.
        view.getController().setCenter(new GeoPoint(41.7, 44.8));
        TestSupport.click(map.findViewById(R.id.followMeButton));
        assertEquals(44.7984, view.getMapCenter().getLongitude(), 1e-9);
    }

    @Test
    public void aDoubleTapReturnsThePoint() throws Exception {
        // The "stops" value is expected back in the result's "field" extra.
        SimpleContentActivity picker = open(new Intent().putExtra("stops", "toStop"));
        MapView map = map(picker);
        Point p = new Point(5, 5);
        // Two taps on the same pixel act as the double tap.
        RouteMapTest.tap(map, p);
        RouteMapTest.tap(map, p);

        GeoPoint g = map.getProjection().fromPixels(5, 5);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("points", result.getStringExtra("location"));
        assertEquals("toStop", result.getStringExtra("field"));
        // The expected p_id is the two coordinates joined by a comma through string concatenation,
        // so the screen must format them the same way.
        assertEquals(g.getLatitude() + "," + g.getLongitude(), result.getStringExtra("p_id"));
    }

    /** The arrivals the bubble lists for Rustaveli at 10:00 on the next such day. */
    private List<String> bubble(DayOfWeek day) throws Exception {
        // TemporalAdjusters.next never returns today, so on a Wednesday this gives the Wednesday
        // of the following week.
        LocalDateTime wall = LocalDate.now().with(TemporalAdjusters.next(day)).atTime(10, 0);
        // The current zone is kept for restoring in finally; the offset built below is less than a
        // week, at most about 604,800,000 ms, which fits the int cast (maximum 2,147,483,647).
        TimeZone zone = TimeZone.getDefault();
        SimpleContentActivity browser = open(new Intent());
        try {
            // a zone whose clock reads that day and hour now, as the bubble reads the device clock
            TimeZone.setDefault(new SimpleTimeZone((int) (wall.toInstant(ZoneOffset.UTC).toEpochMilli()
                    - System.currentTimeMillis()), "Bubble"));
            // The tap happens while the shifted zone is in force; the zone is restored before the
            // assertions.
            tapStop(map(browser), "3");
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Rustaveli - Rustaveli Ave",
                ((TextView) browser.findViewById(R.id.title)).getText().toString());
        List<String> times = new ArrayList<String>();
        for (String line : ((TextView) browser.findViewById(R.id.text)).getText().toString().split("\n")) {
            // Each bubble line starts with an "HH:MM" time, so the first five characters are kept.
            times.add(line.substring(0, 5));
        }
        return times;
    }

    /**
     * Compares arrival_time as text, strictly after '10:00' and before '10:10', for the given day
     * value.
     */
    private static List<String> due(int day) {
        return TestSupport.query("select arrival_time from stop_times where stop_id = 3 and day = ?"
                + " and arrival_time > '10:00' and arrival_time < '10:10' order by arrival_time",
                String.valueOf(day));
    }

    @Test
    public void theBubbleListsTheNextTenMinutesForTheDay() throws Exception {
        // Wednesday is checked against day 1, Saturday against day 2 and Sunday against day 3.
        assertEquals(due(1), bubble(DayOfWeek.WEDNESDAY));
        assertEquals(due(2), bubble(DayOfWeek.SATURDAY));
        assertEquals(due(3), bubble(DayOfWeek.SUNDAY));
        // The counts make sure the comparisons above are not between two empty lists.
        assertEquals(4, due(1).size());
        assertEquals(3, due(2).size());
    }
}
