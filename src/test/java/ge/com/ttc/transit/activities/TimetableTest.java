/*
 * Tests the schedule search and the timetable page it opens: the chosen stop and route go to
 * TimetableByStopsActivity, which fills a header and writes HTML tables into a WebView. tables()
 * parses that HTML back into lists of a title followed by times, and expected() builds the same
 * shape from stop_times, so each day's table is compared with the database. Further tests cover
 * the favourite star of a nearest stop, the toasts for missing fields, the GPS listener count and
 * the alerts for a corrupted database.
 */
package ge.com.ttc.transit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.TestSupport;
import ge.com.ttc.transit.db.InternalDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimetableTest {

    /**
     * Rebuilt in open() before each test on a freshly installed database.
     */
    private ScheduleActivity schedule;

    @Before
    public void open() throws Exception {
        TestSupport.installDatabase();
        schedule = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
    }

    private AutoCompleteTextView field(int id) {
        return (AutoCompleteTextView) schedule.findViewById(id);
    }

    private String text(TimetableByStopsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Chooses the stop and the route, presses Search, builds the started timetable screen and
     * returns once its WebView has a page.
     */
    private TimetableByStopsActivity timetable(String stop, String stopItem, String route, String routeItem)
            throws Exception {
        TestSupport.choose(field(R.id.stopOrId), stop, stopItem);
        TestSupport.choose(field(R.id.scheduleRoutesSpinnerOne), route, routeItem);
        TestSupport.click(TestSupport.button(schedule, "Search"));
        Intent intent = shadowOf(schedule).getNextStartedActivity();
        TimetableByStopsActivity activity = Robolectric.buildActivity(TimetableByStopsActivity.class, intent)
                .setup().get();
        WebView web = (WebView) activity.findViewById(R.id.timetableByStopsWebView);
        TestSupport.waitFor(() -> TestSupport.page(web) != null);
        return activity;
    }

    /** Each table of the page: its title, then its times as "HH:MM", hours across, minutes down. */
    private static List<List<String>> tables(String page) {
        // Both patterns are non-greedy, so each row or cell match ends at its first closing tag.
        List<List<String>> tables = new ArrayList<List<String>>();
        Pattern row = Pattern.compile("<tr>(.*?)</tr>");
        // An optional span inside a cell is dropped, leaving only its text.
        Pattern cell = Pattern.compile("<td[^>]*>(?:<span[^>]*>)?(.*?)(?:</span>)?</td>");
        // Splitting on "<table" leaves one table per piece; the text before the first table has no
        // rows and is skipped by the empty check below.
        for (String table : page.split("<table")) {
            Matcher rows = row.matcher(table);
            List<List<String>> cells = new ArrayList<List<String>>();
            while (rows.find()) {
                List<String> r = new ArrayList<String>();
                Matcher c = cell.matcher(rows.group(1));
                while (c.find()) {
                    r.add(c.group(1));
                }
                cells.add(r);
            }
            if (cells.isEmpty()) {
                continue;
            }
            TreeSet<String> times = new TreeSet<String>();
            // Row 0 holds the title and row 1 the hours; each later row lists minutes, column k
            // under the hour in column k, with "&nbsp;" for an empty cell.
            for (List<String> minutes : cells.subList(2, cells.size())) {
                for (int k = 0; k < minutes.size(); k++) {
                    if (!minutes.get(k).equals("&nbsp;")) {
                        // An hour cell "8" with minute "05" gives "08:05"; padding the hour keeps
                        // text order the same as time order, and the TreeSet sorts and merges any
                        // repeats.
                        times.add(String.format("%02d:%s", Integer.parseInt(cells.get(1).get(k)), minutes.get(k)));
                    }
                }
            }
            List<String> t = new ArrayList<String>();
            // The title comes first, in the same place expected() puts it.
            t.add(cells.get(0).get(0));
            t.addAll(times);
            tables.add(t);
        }
        return tables;
    }

    private static List<String> expected(String title, String route, String stop, int day) {
        List<String> t = new ArrayList<String>();
        t.add(title);
        // Ordered by arrival_time to line up with the sorted times taken from the page.
        t.addAll(TestSupport.query("select arrival_time from stop_times where route_id = ? and stop_id = ?"
                + " and day = ? order by arrival_time", route, stop, String.valueOf(day)));
        return t;
    }

    @Test
    public void aBusStopAndRouteGiveTheThreeDayTables() throws Exception {
        TimetableByStopsActivity activity = timetable("Rustaveli Ave", "Rustaveli - Rustaveli Ave",
                "10", "10 Vake Park - Avlabari");
        assertEquals("10", text(activity, R.id.textRouteNum));
        assertEquals("Vake Park", text(activity, R.id.textRouteOne));
        assertEquals("Avlabari", text(activity, R.id.textRouteTwo));
        assertEquals("Rustaveli [1003]", text(activity, R.id.idBusNameTextView));

        List<List<String>> tables = tables(TestSupport.page(
                (WebView) activity.findViewById(R.id.timetableByStopsWebView)));
        // A bus stop must show three day tables.
        assertEquals(3, tables.size());
        // Route id "1" and stop id "3" are passed as strings, with days 1 to 3.
        assertEquals(expected("Monday – Friday", "1", "3", 1), tables.get(0));
        assertEquals(expected("Saturday", "1", "3", 2), tables.get(1));
        assertEquals(expected("Sunday", "1", "3", 3), tables.get(2));
    }

    @Test
    public void aMetroStationAndItsLineGiveTheTwoMetroTables() throws Exception {
        TimetableByStopsActivity activity = timetable("Rustaveli - Metro", "Rustaveli - Metro station",
                "M1", "M1 Avlabari - Didube");
        assertEquals("M1", text(activity, R.id.textRouteNum));
        assertEquals("Rustaveli", text(activity, R.id.idBusNameTextView));
        // A metro line's number must take the metro background drawable.
        assertEquals(R.drawable.backgroud_radius_for_metro, shadowOf(
                activity.findViewById(R.id.textRouteNum).getBackground()).getCreatedFromResId());

        List<List<String>> tables = tables(TestSupport.page(
                (WebView) activity.findViewById(R.id.timetableByStopsWebView)));
        assertEquals(2, tables.size());
        assertEquals(expected("Monday – Friday", "6", "12", 1), tables.get(0));
        // Both metro tables are compared with the day 1 rows.
        assertEquals(expected("Saturday – Sunday", "6", "12", 1), tables.get(1));
    }

    @Test
    public void theStarOfANearestStopStoresItsCode() throws Exception {
        TestSupport.gpsFix(schedule, 41.6934, 44.8015);
        TestSupport.click(TestSupport.button(schedule, "Nearest"));
        // The fix is set before Nearest is pressed; the first item of the alert's list is then
        // picked.
        TestSupport.latestAlert().getListView().performItemClick(null, 0, 0);
        assertEquals("Freedom Square - Pushkin St", field(R.id.stopOrId).getText().toString());

        TestSupport.click(schedule.findViewById(R.id.idScheduleStopFavoriteUpBtn));
        // The star must store the stop's code "1004", checked straight through InternalDatabase.
        assertTrue(new InternalDatabase(TestSupport.context()).checkFavorite("1004"));
    }

    @Test
    public void searchAsksForTheMissingStopThenRoute() throws Exception {
        TestSupport.click(TestSupport.button(schedule, "Search"));
        // This screen reports missing fields by toast, where the planner uses an alert.
        assertEquals("Please select a stop", ShadowToast.getTextOfLatestToast());

        TestSupport.choose(field(R.id.stopOrId), "Vake", "Vake Park - Chavchavadze Ave");
        TestSupport.click(TestSupport.button(schedule, "Search"));
        assertEquals("Please select a route", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClearedSecondStopIsNotSearchedAfterTheFirstIsCleared() throws Exception {
        // The route and second stop are set first; then the second stop and the first stop are
        // both cleared, so Search must start nothing and ask for a stop.
        TestSupport.choose(field(R.id.scheduleRoutesSpinner), "10", "10 Vake Park - Avlabari");
        TestSupport.choose(field(R.id.stopOrIdSecond), "Rustaveli", "Rustaveli - Rustaveli Ave");
        field(R.id.stopOrIdSecond).setText("");
        field(R.id.stopOrId).setText("Vake");
        field(R.id.stopOrId).setText("");
        TestSupport.click(TestSupport.button(schedule, "Search"));
        assertNull(shadowOf(schedule).getNextStartedActivity());
        assertEquals("Please select a stop", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWaitForTheGpsFixEndsWithTheFixOrWithTheScreen() throws Exception {
        // Builds a fresh schedule screen and passes the "Nearest" button text.
        assertEquals("0 0", TestSupport.gpsListenersLeft(Robolectric.buildActivity(ScheduleActivity.class).setup(),
                "Nearest"));
    }

    @Test
    public void databaseErrorsAreReportedNotCrashedOn() throws Exception {
        Intent intent = new Intent(TestSupport.context(), TimetableByStopsActivity.class)
                .putExtra("spinnerValue", 1).putExtra("stopPid", "3");
        // Renaming the day column makes queries on day fail while the page still loads, so the
        // alert is checked after the page appears.
        TestSupport.query("alter table stop_times rename column day to weekday");
        TimetableByStopsActivity activity = Robolectric.buildActivity(TimetableByStopsActivity.class, intent)
                .setup().get();
        WebView web = (WebView) activity.findViewById(R.id.timetableByStopsWebView);
        TestSupport.waitFor(() -> TestSupport.page(web) != null);
        assertEquals(TestSupport.CORRUPTED, TestSupport.alertMessage());

        // The first alert is dismissed before the second screen is built.
        TestSupport.latestAlert().dismiss();
        // With the routes table gone, the alert is read once the progress indicator is hidden.
        TestSupport.query("drop table routes");
        Robolectric.buildActivity(TimetableByStopsActivity.class, intent).setup();
        TestSupport.waitFor(() -> !TestSupport.progressShowing());
        assertEquals(TestSupport.CORRUPTED, TestSupport.alertMessage());

        assertEquals(TestSupport.CORRUPTED, TestSupport.pickFromMapWithoutStops(schedule,
                TestSupport.button(schedule, "From map")));
    }
}
