/*
 * Tests the live-position screens: the route picker hands the chosen route's id to the final
 * screen, which fills its header and loads an HTML scheme into a WebView. The stop names are
 * pulled from that page with a regex and compared in order. A second test stops the test server to
 * see the unreachable-server alert, and starts it again in finally so later tests still have it.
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
import ge.com.ttc.transit.db.enums.ImagesEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {

    /**
     * JUnit builds a new instance per test, so this intent is made again each time; only the
     * unreachable-server test uses it, with route id "37-0".
     */
    private final Intent scheme = new Intent(TestSupport.context(), BusInRealTimeFinalActivity.class)
            .putExtra("routeId", "37-0").putExtra("route", "37 Freedom Square - Didube");

    @Before
    public void database() throws Exception {
        TestSupport.installDatabase();
    }

    @Test
    public void aPickedRouteShowsItsLiveScheme() throws Exception {
        BusInRealtimeActivity picker = Robolectric.buildActivity(BusInRealtimeActivity.class).setup().get();
        AutoCompleteTextView routes = (AutoCompleteTextView) picker.findViewById(R.id.busInRealTimeRoutesAutoComplete);
        // Search with no route chosen must start nothing.
        TestSupport.click(picker.findViewById(R.id.idSearchBusInRealtimeButton));
        assertNull(shadowOf(picker).getNextStartedActivity());

        routes.setText("M");
        TestSupport.waitFor(() -> true);
        // After typing "M" the suggestion adapter is expected to hold no rows.
        assertEquals(0, routes.getAdapter().getCount());
        TestSupport.choose(routes, "10", "10 Vake Park - Avlabari");
        TestSupport.click(picker.findViewById(R.id.idSearchBusInRealtimeButton));
        Intent intent = shadowOf(picker).getNextStartedActivity();
        // Choosing "10 Vake Park - Avlabari" must send route id "10-1".
        assertEquals("10-1", intent.getStringExtra("routeId"));

        BusInRealTimeFinalActivity live = Robolectric.buildActivity(BusInRealTimeFinalActivity.class, intent)
                .setup().get();
        // The header splits the chosen label into the number and the two ends.
        assertEquals("10", ((TextView) live.findViewById(R.id.textRouteNum)).getText().toString());
        assertEquals("Vake Park", ((TextView) live.findViewById(R.id.textRouteOne)).getText().toString());
        assertEquals("Avlabari", ((TextView) live.findViewById(R.id.textRouteTwo)).getText().toString());
        WebView web = (WebView) live.findViewById(R.id.busInRealtimeWebView);
        TestSupport.waitFor(() -> TestSupport.page(web) != null);
        String page = TestSupport.page(web);

        List<String> stops = new ArrayList<String>();
        // Captures the title attribute of each stop-name cell; [^"]* stops at the closing quote,
        // so each match is one name in page order.
        Matcher m = Pattern.compile("class=\"schemeTableStopName\" title=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            stops.add(m.group(1));
        }
        assertEquals("[Vake Park - Chavchavadze Ave, Philharmonic - Melikishvili St, Rustaveli - Rustaveli Ave,"
                + " Freedom Square - Pushkin St, Avlabari - Ketevan Tsamebuli Ave]", stops.toString());
        assertTrue(page.contains("header.png") && page.contains("footer.png"));
        // The page must also refer to the header and footer images and to the FULL image name from
        // ImagesEnum.
        assertTrue(page.contains(ImagesEnum.FULL.getName()));
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        TestSupport.stopServer();
        // The finally block restarts the server even when the assertion fails, so a failure here
        // does not break the tests that run after it.
        try {
            Robolectric.buildActivity(BusInRealTimeFinalActivity.class, scheme).setup();
            TestSupport.waitFor(() -> TestSupport.alertMessage() != null);
            assertEquals("Could not reach the server", TestSupport.alertMessage());
        } finally {
            TestSupport.startServer();
        }
    }
}
