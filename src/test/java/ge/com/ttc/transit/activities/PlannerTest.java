/*
 * Drives the journey planner screen under Robolectric against an installed test database,
 * following a plan from the planner through the choice list to the itinerary detail and its map.
 * open() sets the date and time through the picker dialogs before each test, so every plan asks
 * for the same moment. places() fills both stop fields and presses plan. Each test then waits for
 * the next started activity or an alert and builds the next screen from the captured intent. Other
 * tests cover a GPS origin, the travel type, refused or failed plans, the state of a new screen
 * and the GPS listener count.
 */
package ge.com.ttc.transit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.mapquest.android.maps.LineOverlay;
import com.mapquest.android.maps.MapView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.TestSupport;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlannerTest {

    /**
     * Set again in open() before each test; a test that needs a second planner builds its own
     * rather than reusing this one.
     */
    private JourneyPlannerActivity planner;

    @Before
    public void open() throws Exception {
        // The database is installed before the activity is built, so the screen finds the test
        // data when it starts.
        TestSupport.installDatabase();
        planner = Robolectric.buildActivity(JourneyPlannerActivity.class).setup().get();
        // a Monday morning, so that the answer does not hang on the hour the tests run
        TestSupport.click(planner.findViewById(R.id.plannerDatePicker));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, which is why the label checked in the first
        // test shows the month as 12 for the 11 passed here.
        date.updateDate(2026, 11, 14);
        TestSupport.click(date.getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.click(planner.findViewById(R.id.plannerTimePicker));
        // getLatestDialog now returns the time dialog opened by the click above, not the date
        // dialog already confirmed.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        TestSupport.click(time.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Takes, for each end, the text to type and the exact suggestion label to choose, and fills
     * both fields before pressing plan, so the button's checks see two chosen stops.
     */
    private void places(String from, String fromItem, String to, String toItem) throws Exception {
        TestSupport.choose((AutoCompleteTextView) planner.findViewById(R.id.idStartPointAutoCompleteTextView),
                from, fromItem);
        TestSupport.choose((AutoCompleteTextView) planner.findViewById(R.id.idEndPointAutoCompleteTextView),
                to, toItem);
        TestSupport.click(planner.findViewById(R.id.idPlanningJourneyButton));
    }

    @Test
    public void twoStopsGiveAnItineraryWithTheBusThatServesBoth() throws Exception {
        // The date label reads day, month and year with dots, the month one above the zero-based
        // value set in open().
        assertEquals("14.12.2026", TestSupport.texts(planner.findViewById(R.id.plannerDatePicker)).get(0));
        // Expanding the options panel also switches its label to "Fewer options".
        TestSupport.click(planner.findViewById(R.id.idCollapseClickLayout));
        assertEquals(View.VISIBLE, planner.findViewById(R.id.idExpandibleLayout).getVisibility());
        assertEquals("Fewer options", TestSupport.texts(planner.findViewById(R.id.idExpandTextView)).get(0));

        places("Chavchavadze", "Vake Park - Chavchavadze Ave", "Pushkin", "Freedom Square - Pushkin St");
        // peekNextStartedActivity leaves the intent in place for the wait; getNextStartedActivity
        // below consumes it, so a later wait in the same test sees only a newer start.
        TestSupport.waitFor(() -> shadowOf(planner).peekNextStartedActivity() != null);
        Intent list = shadowOf(planner).getNextStartedActivity();

        JourneyPlannerChoiceActivity choice = Robolectric.buildActivity(JourneyPlannerChoiceActivity.class, list)
                .setup().get();
        // The texts are read in layout order: 0 and 1 are the two stop names, 8 to 11 hold
        // departure 8:30, arrival 8:39, a "3x" field and duration 0:09 (39 minus 30 is 9 minutes),
        // and 12 is the route number.
        List<String> shown = TestSupport.texts(choice);
        assertEquals("Vake Park - Chavchavadze Ave", shown.get(0));
        assertEquals("Freedom Square - Pushkin St", shown.get(1));
        assertEquals("[8:30, 8:39, 3x, 0:09]", shown.subList(8, 12).toString());
        assertEquals("10", shown.get(12));

        // The first child of the main layout holds the itinerary rows; tapping its third child
        // must start the detail screen with the "itenary" extra set to 0.
        ViewGroup itineraries = (ViewGroup) ((ViewGroup) choice.findViewById(R.id.idMainLayout)).getChildAt(0);
        TestSupport.click(itineraries.getChildAt(2));
        Intent detail = shadowOf(choice).getNextStartedActivity();
        assertEquals(0, detail.getIntExtra("itenary", -1));

        SimpleContentActivity itinerary = Robolectric.buildActivity(SimpleContentActivity.class, detail)
                .setup().get();
        String legs = TestSupport.texts(itinerary.findViewById(R.id.idMainLayout)).toString();
        // Passing the joined text as the assertion message shows every leg on failure.
        assertTrue(legs, legs.contains("[10] depart from Vake Park - Chavchavadze Ave"));
        assertTrue(legs, legs.contains("arrive at Freedom Square - Pushkin St"));
        assertTrue(legs, legs.contains("Walk on Chavchavadze Ave"));
        assertEquals("0:09", TestSupport.texts(itinerary.findViewById(R.id.idDurationText)).get(0));

        TestSupport.click(itinerary.findViewById(R.id.showMapButton));
        assertEquals(View.VISIBLE, itinerary.findViewById(R.id.mapLayout).getVisibility());
        MapView map = (MapView) itinerary.findViewById(R.id.map);
        // Once the map is shown it carries four overlays, the last of them a line overlay.
        assertEquals(4, map.getOverlays().size());
        assertTrue(map.getOverlays().get(3) instanceof LineOverlay);
        // Back while the map is open must bring the itinerary layout back.
        itinerary.onBackPressed();
        assertEquals(View.VISIBLE, itinerary.findViewById(R.id.itineraryLayout).getVisibility());
    }

    @Test
    public void theCurrentPositionPlansFromTheGpsFix() throws Exception {
        // The fix at 41.7105, 44.753 is in place before the start field is filled; the my-point
        // button then replaces the chosen stop with "My location".
        TestSupport.gpsFix(planner, 41.7105, 44.753);
        TestSupport.choose((AutoCompleteTextView) planner.findViewById(R.id.idStartPointAutoCompleteTextView),
                "Didube", "Didube - Tsereteli Ave");
        TestSupport.click(planner.findViewById(R.id.plannMyPointBtn));
        assertEquals("My location", TestSupport.texts(planner.findViewById(R.id.idStartPointAutoCompleteTextView)).get(0));

        TestSupport.choose((AutoCompleteTextView) planner.findViewById(R.id.idEndPointAutoCompleteTextView),
                "Pushkin", "Freedom Square - Pushkin St");
        TestSupport.click(planner.findViewById(R.id.idPlanningJourneyButton));
        TestSupport.waitFor(() -> shadowOf(planner).peekNextStartedActivity() != null);
        JourneyPlannerChoiceActivity choice = Robolectric.buildActivity(JourneyPlannerChoiceActivity.class,
                shadowOf(planner).getNextStartedActivity()).setup().get();
        // The first text is expected to be the longitude followed straight by the latitude,
        // "44.753" then "41.7105", with no separator.
        assertEquals("44.75341.7105", TestSupport.texts(choice).get(0));
        assertEquals("10", TestSupport.texts(choice).get(12));
    }

    /** Chooses a travel type as a tap on its row does, plans between two metro stations: the first leg's route. */
    private String routeByType(int type) throws Exception {
        // The spinner's listener is called directly with the row view from its adapter and the
        // type as both position and id, standing in for a tap; in the test below type 2 must give
        // M1 and type 1 bus 37.
        Spinner spinner = (Spinner) planner.findViewById(R.id.idTravelTypeSpinner);
        spinner.getOnItemSelectedListener().onItemSelected(spinner,
                spinner.getAdapter().getView(type, null, spinner), type, type);
        places("Rustaveli - Metro", "Rustaveli - Metro station", "Didube - Metro", "Didube - Metro station");
        TestSupport.waitFor(() -> shadowOf(planner).peekNextStartedActivity() != null);
        // Index 12 is the same route-number slot checked in the first test.
        return TestSupport.texts(Robolectric.buildActivity(JourneyPlannerChoiceActivity.class,
                shadowOf(planner).getNextStartedActivity()).setup().get()).get(12);
    }

    @Test
    public void subwayOnlyRidesTheMetroAndBusOnlyTheBus() throws Exception {
        // Both calls plan on the same planner; the first call has already consumed its started
        // intent, so the second wait sees only the new one.
        assertEquals("M1", routeByType(2));
        assertEquals("37", routeByType(1));
    }

    @Test
    public void aPlanTheServerCannotMakeShowsItsMessage() throws Exception {
        places("Chavchavadze", "Vake Park - Chavchavadze Ave", "Tsereteli", "Didube - Tsereteli Ave");
        TestSupport.waitFor(() -> TestSupport.alertMessage() != null);
        // Only the start of the message is checked, so text after "No trip found" may vary.
        assertTrue(TestSupport.alertMessage(), TestSupport.alertMessage().startsWith("No trip found"));
    }

    @Test
    public void aMissingOriginOrTheSameStopTwiceIsRefused() throws Exception {
        // With only the destination chosen the origin is empty and planning is refused with
        // "Please select a stop"; choosing the same stop at both ends then gives "Please choose
        // different stops".
        TestSupport.choose((AutoCompleteTextView) planner.findViewById(R.id.idEndPointAutoCompleteTextView),
                "Pushkin", "Freedom Square - Pushkin St");
        TestSupport.click(planner.findViewById(R.id.idPlanningJourneyButton));
        assertEquals("Please select a stop", TestSupport.alertMessage());

        places("Pushkin", "Freedom Square - Pushkin St", "Pushkin", "Freedom Square - Pushkin St");
        assertEquals("Please choose different stops", TestSupport.alertMessage());
    }

    @Test
    public void aNewPlannerScreenKeepsNoneOfTheLastOnesChoices() throws Exception {
        // The first planner is changed in every way the new screen could inherit: options
        // expanded, two stops planned and a GPS origin set.
        TestSupport.click(planner.findViewById(R.id.idCollapseClickLayout));
        places("Chavchavadze", "Vake Park - Chavchavadze Ave", "Pushkin", "Freedom Square - Pushkin St");
        TestSupport.waitFor(() -> shadowOf(planner).peekNextStartedActivity() != null);
        TestSupport.gpsFix(planner, 41.7105, 44.753);
        TestSupport.click(planner.findViewById(R.id.plannMyPointBtn));

        JourneyPlannerActivity again = Robolectric.buildActivity(JourneyPlannerActivity.class).setup().get();
        // One click on the new screen must leave the options expanded, as on a fresh screen.
        TestSupport.click(again.findViewById(R.id.idCollapseClickLayout));
        assertEquals(View.VISIBLE, again.findViewById(R.id.idExpandibleLayout).getVisibility());
        // Planning with nothing chosen must be refused, so neither the earlier stops nor "My
        // location" carried over.
        TestSupport.click(again.findViewById(R.id.idPlanningJourneyButton));
        assertEquals("Please select a stop", TestSupport.alertMessage());
    }

    @Test
    public void theCurrentPositionKeepsOneGpsListenerWhileTheScreenIsOpen() throws Exception {
        // A freshly built planner is passed rather than the one from open(), with the text of its
        // find-me button taken from the string resource.
        assertEquals("1 0", TestSupport.gpsListenersLeft(Robolectric.buildActivity(JourneyPlannerActivity.class)
                .setup(), planner.getString(R.string.find_me)));
    }

    @Test
    public void aStopFromTheMapWithADatabaseErrorIsReported() {
        // Compared with the same CORRUPTED value that the schedule screen's map pick must give.
        assertEquals(TestSupport.CORRUPTED, TestSupport.pickFromMapWithoutStops(planner,
                planner.findViewById(R.id.idFromStopMapButton)));
    }
}
