/*
 * Drives the board screen against a database installed before each test. Stops are picked by typed
 * name, by route and then stop, from the map's result, or from the nearest-stops list. Each pick
 * is checked through the stopId extra that the search button puts in the next started intent. One
 * test follows that intent into BoardInfoFinalActivity for its page, refresh and server-down
 * message. Another checks that the star writes to InternalDatabase.
 */
package ge.com.ttc.transit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.TestSupport;
import ge.com.ttc.transit.db.InternalDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    private BoardActivity board;

    @Before
    public void open() throws Exception {
        // Runs before the activity is built so that every test starts with the database in place.
        TestSupport.installDatabase();
        board = Robolectric.buildActivity(BoardActivity.class).setup().get();
    }

    private AutoCompleteTextView field(int id) {
        return (AutoCompleteTextView) board.findViewById(id);
    }

    /**
     * Returns the intent recorded by the shadow; it is null if the click started nothing, and the
     * callers then fail on getStringExtra.
     */
    private Intent search() {
        TestSupport.click(board.findViewById(R.id.boardInfoSearchButton));
        return shadowOf(board).getNextStartedActivity();
    }

    @Test
    public void aStopPickedByNameShowsItsNextArrivals() throws Exception {
        // A lowercase fragment of the name is enough to bring up the full entry, whose id is 1004.
        TestSupport.choose(field(R.id.stopOrId), "pushkin", "Freedom Square - Pushkin St");
        Intent intent = search();
        assertEquals("1004", intent.getStringExtra("stopId"));

        BoardInfoFinalActivity info = Robolectric.buildActivity(BoardInfoFinalActivity.class, intent).setup().get();
        // The expected heading keeps two spaces before the bracketed id.
        assertEquals("Freedom Square  [1004]",
                ((TextView) info.findViewById(R.id.idBusNameTextView)).getText().toString());
        WebView web = (WebView) info.findViewById(R.id.boardWebView);
        // The page arrives after setup, so the wait lasts until the web view has content.
        TestSupport.waitFor(() -> TestSupport.page(web) != null);
        String page = TestSupport.page(web);
        assertTrue(page, page.contains("<td class=\"arrivalTableRouteNumber\">10</td>"));
        assertTrue(page, page.contains("<td class=\"arrivalTableRouteNumber\">37</td>"));
        assertTrue(page, page.contains(".arrivalTableRouteNumber{"));

        // Blanking the page first means the next wait can pass only on content that the refresh
        // loaded.
        web.loadData("", "text/html", null);
        TestSupport.click(info.findViewById(R.id.idRefreshBusBoardButton));
        TestSupport.waitFor(() -> TestSupport.page(web).contains("arrivalTableStopName\">Avlabari<"));

        // With the server stopped, the refresh must end in an error alert with no progress
        // indicator left. The finally block restarts the server even if an assertion fails.
        TestSupport.stopServer();
        try {
            TestSupport.click(info.findViewById(R.id.idRefreshBusBoardButton));
            TestSupport.waitFor(() -> "Could not reach the server".equals(TestSupport.alertMessage()));
            assertFalse(TestSupport.progressShowing());
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void aRouteThenOneOfItsStops() throws Exception {
        TestSupport.choose(field(R.id.scheduleRoutesSpinner2), "37", "37 Didube - Freedom Square");
        TestSupport.choose(field(R.id.stopOrIdSecond2), "Station", "Station Square - Tsinamdzgvrishvili St");
        Intent intent = search();
        assertEquals("1007", intent.getStringExtra("stopId"));
        assertEquals("Station Square - Tsinamdzgvrishvili St", intent.getStringExtra("stopName"));
    }

    @Test
    public void aStopFromTheMap() {
        TestSupport.click(TestSupport.button(board, "From map"));
        // The map picker is started for a result, and here stopId is a boolean flag rather than
        // the string id the search intents carry.
        Intent map = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals(SimpleContentActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("stopId", false));

        // The simulated result passes p_id as the string "3"; the field must then show that stop's
        // name, and search must yield id 1003.
        shadowOf(board).receiveResult(map, Activity.RESULT_OK,
                new Intent().putExtra("location", "stop").putExtra("p_id", "3"));
        assertEquals("Rustaveli - Rustaveli Ave", field(R.id.stopOrId).getText().toString());
        assertEquals("1003", search().getStringExtra("stopId"));
    }

    @Test
    public void aStopFromTheMapWithADatabaseErrorIsReported() {
        // Whatever message the map pick shows when the stops cannot be read must equal
        // TestSupport.CORRUPTED.
        assertEquals(TestSupport.CORRUPTED, TestSupport.pickFromMapWithoutStops(board,
                TestSupport.button(board, "From map")));
    }

    @Test
    public void aWaitForTheGpsFixEndsWithTheFixOrWithTheScreen() throws Exception {
        // Both counts returned by gpsListenersLeft must be zero, so no location listener may
        // outlive either way of ending the wait.
        assertEquals("0 0", TestSupport.gpsListenersLeft(Robolectric.buildActivity(BoardActivity.class).setup(),
                "Nearest"));
    }

    @Test
    public void theNearestStopsNeedTheGpsAndOfferTheStopsAround() throws Exception {
        LocationManager gps = (LocationManager) board.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider disabled, Nearest must ask to enable it instead of listing stops.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.click(TestSupport.button(board, "Nearest"));
        assertEquals("Your GPS seems to be disabled, do you want to enable it?", TestSupport.alertMessage());

        TestSupport.gpsFix(board, 41.7017, 44.7936);
        TestSupport.click(TestSupport.button(board, "Nearest"));
        ListView nearby = TestSupport.latestAlert().getListView();
        List<String> stops = new ArrayList<String>();
        for (int i = 0; i < nearby.getAdapter().getCount(); i++) {
            stops.add(nearby.getAdapter().getItem(i).toString());
        }
        assertEquals("[Philharmonic - Melikishvili St, Rustaveli - Rustaveli Ave, Marjanishvili - Agmashenebeli Ave,"
                + " Marjanishvili - Metro station, Rustaveli - Metro station]", stops.toString());

        // Position 4 is the fifth entry, Rustaveli - Metro station, which must fill the field and
        // search as 9004.
        nearby.performItemClick(null, 4, 4);
        TestSupport.waitFor(() -> true);
        assertEquals("Rustaveli - Metro station", field(R.id.stopOrId).getText().toString());
        assertEquals("9004", search().getStringExtra("stopId"));
    }

    @Test
    public void theStarStoresAndClearsTheFavourite() throws Exception {
        ImageButton star = (ImageButton) board.findViewById(R.id.idScheduleStopFavoriteUpBtn);
        // The star stays disabled until a stop has been chosen.
        assertFalse(star.isEnabled());
        TestSupport.choose(field(R.id.stopOrId), "Vake", "Vake Park - Chavchavadze Ave");
        assertTrue(star.isEnabled());
        // A separate InternalDatabase instance reads the same stored favourites that the activity
        // writes.
        InternalDatabase favourites = new InternalDatabase(TestSupport.context());

        TestSupport.click(star);
        assertTrue(favourites.checkFavorite("1001"));
        // getCreatedFromResId tells which drawable resource the star currently shows.
        assertEquals(R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        TestSupport.click(star);
        assertFalse(favourites.checkFavorite("1001"));
        assertEquals(R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());
    }
}
