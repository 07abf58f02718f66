/*
 * Tests the route-map picker and the map it opens. A broken database must give the corrupted-data
 * alert and open nothing; a good route must draw its path and its stop markers and name a stop
 * when its marker is tapped. tap() sends a touch down and up at one pixel and is shared with the
 * stop-map tests.
 */
package ge.com.ttc.transit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.LineOverlay;
import com.mapquest.android.maps.MapView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {

    /**
     * Sends down and up at the same x and y, 50 ms apart, with meta state 0; it is package-level
     * static so StopMapTest can call it.
     */
    static void tap(MapView map, Point p) {
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    @Test
    public void aDatabaseErrorIsReportedAndNoMapOpened() throws Exception {
        TestSupport.installDatabase();
        RouteMapsActivity picker = Robolectric.buildActivity(RouteMapsActivity.class).setup().get();
        TestSupport.choose((AutoCompleteTextView) picker.findViewById(R.id.routeMapRouteAutoComplete),
                "37", "37 Didube - Freedom Square");
        // The table is dropped only after the route is chosen, so the route list still loads and
        // only the search fails.
        TestSupport.query("drop table stop_times");
        TestSupport.click(TestSupport.button(picker, "Search"));
        // The alert is read once the progress indicator is gone.
        TestSupport.waitFor(() -> !TestSupport.progressShowing());
        assertEquals(TestSupport.CORRUPTED, TestSupport.alertMessage());
        // After the error no map screen may have been started.
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void aPickedRouteIsDrawnWithItsStopsAndAMarkerTapNamesTheStop() throws Exception {
        TestSupport.installDatabase();
        RouteMapsActivity picker = Robolectric.buildActivity(RouteMapsActivity.class).setup().get();
        TestSupport.click(TestSupport.button(picker, "Search"));
        // Search with no route chosen is refused with an alert.
        assertEquals("Please select a route", TestSupport.alertMessage());

        AutoCompleteTextView routes = (AutoCompleteTextView) picker.findViewById(R.id.routeMapRouteAutoComplete);
        // Before any typing the first suggestion must be the M1 line.
        assertEquals("M1 Didube - Avlabari", routes.getAdapter().getItem(0).toString());
        TestSupport.choose(routes, "37", "37 Didube - Freedom Square");
        TestSupport.click(TestSupport.button(picker, "Search"));
        TestSupport.waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent intent = shadowOf(picker).getNextStartedActivity();

        RouteSchemeMapActivity scheme = Robolectric.buildActivity(RouteSchemeMapActivity.class, intent)
                .setup().get();
        assertEquals("37", ((TextView) scheme.findViewById(R.id.textRouteNum)).getText().toString());
        assertEquals("Didube", ((TextView) scheme.findViewById(R.id.textRouteOne)).getText().toString());
        assertEquals("Freedom Square", ((TextView) scheme.findViewById(R.id.textRouteTwo)).getText().toString());

        MapView map = (MapView) scheme.findViewById(R.id.idMapForRouteScheme);
        // Two overlays are expected: the line at index 0 and the stop markers at index 1.
        assertEquals(2, map.getOverlays().size());
        assertTrue(map.getOverlays().get(0) instanceof LineOverlay);
        DefaultItemizedOverlay stops = (DefaultItemizedOverlay) map.getOverlays().get(1);
        assertEquals(5, stops.size());
        // On this map a marker's snippet holds the stop name and its title the code, "1008" for
        // the first stop; the stop map in StopMapTest uses the opposite order.
        assertEquals("Didube - Tsereteli Ave", stops.getItem(0).getSnippet());
        assertEquals("1008", stops.getItem(0).getTitle());
        assertEquals("Freedom Square - Pushkin St", stops.getItem(4).getSnippet());
        // Zoom 14 and a centre latitude of 41.7096 are checked to 1e-9, so they must match
        // exactly.
        assertEquals(14, map.getZoomLevel());
        assertEquals(41.7096, map.getMapCenter().getLatitude(), 1e-9);

        // The projection turns the third marker's point into screen pixels; tapping there must
        // focus index 2 and toast that stop's name.
        tap(map, map.getProjection().toPixels(stops.getItem(2).getPoint(), null));
        assertEquals(2, stops.getLastFocusedIndex());
        assertEquals("Marjanishvili - Agmashenebeli Ave", ShadowToast.getTextOfLatestToast());
    }
}
