/*
 * Exercises the TableActivity home screen with no database, a current one, one that is too old,
 * and one that is corrupt. It also covers the tabNoShow restart. The last test runs
 * MainTabActivity under the RealTabHost shadows to check which tab opens, which tabs are visible,
 * and how switching to the first tab closes the screen.
 */
package ge.com.ttc.transit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.RealTabHost;
import ge.com.ttc.transit.TestSupport;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private TableActivity launch() throws Exception {
        TableActivity home = Robolectric.buildActivity(TableActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        return home;
    }

    @Test
    public void withoutDatabaseTheHomeOffersTheDownload() throws Exception {
        TableActivity home = launch();
        assertEquals("Do you want to download the database right now?", TestSupport.alertMessage());
        TestSupport.latestAlert().dismiss();

        // Without a database a tile starts nothing and only repeats the download prompt.
        home.findViewById(R.id.layoutStops).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Do you want to download the database right now?", TestSupport.alertMessage());

        TestSupport.click(TestSupport.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(DatabaseDownloader.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The info tile works even without a database and passes Info as the tab to open.
        home.findViewById(R.id.layoutInfo).performClick();
        assertEquals("Info", shadowOf(home).getNextStartedActivity().getStringExtra("tabSpecName"));
    }

    @Test
    public void withDatabaseTilesOpenTheirTabsAndSettingsTheDownloader() throws Exception {
        TestSupport.installDatabase();
        TableActivity home = launch();
        // A current database must bring up no alert at all.
        assertEquals(null, TestSupport.alertMessage());

        home.findViewById(R.id.layoutSchedule).performClick();
        Intent tab = shadowOf(home).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals("Timetable", tab.getStringExtra("tabSpecName"));

        // The options menu is then built on a RoboMenu and its settings item is selected, which
        // must open the downloader.
        TestSupport.click(home.findViewById(R.id.idSettingsButton));
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        home.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(DatabaseDownloader.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTooOldOrCorruptDatabaseIsDeleted() throws Exception {
        TestSupport.installDatabase();
        // Version 70 counts as too old, so the file is deleted; 71 in DownloadTest is kept and
        // only brings a newer-version notice.
        TestSupport.query("update version_table set p_id = 70");
        launch();
        assertFalse(TestSupport.databaseFile().exists());
        assertEquals("The database is too old. Do you want to download a new one?", TestSupport.alertMessage());

        // Text written over the file makes it unreadable as a database, so home must delete it and
        // show CORRUPTED.
        try (FileOutputStream out = new FileOutputStream(TestSupport.databaseFile())) {
            out.write("not a database at all, only some text".getBytes("UTF-8"));
        }
        launch();
        assertFalse(TestSupport.databaseFile().exists());
        assertEquals(TestSupport.CORRUPTED, TestSupport.alertMessage());
    }

    @Test
    public void aRestartAskedByTabNoShowHappensOnce() {
        // A home screen started with tabNoShow relaunches itself; the relaunch intent drops the
        // extra, so it happens only once.
        TableActivity home = Robolectric.buildActivity(TableActivity.class,
                new Intent().putExtra("tabNoShow", "true")).setup().get();
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), again.getComponent().getClassName());
        assertNull(again.getStringExtra("tabNoShow"));
    }

    /**
     * The four RealTabHost shadows replace Robolectric's own, so the framework's TabHost logic
     * decides the tabs.
     */
    @Test
    @Config(shadows = {RealTabHost.class, RealTabHost.Activity.class, RealTabHost.Spec.class,
        RealTabHost.Children.class})
    public void theTabHostShowsTheNamedTabAndHomeClosesIt() {
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class,
                new Intent().putExtra("tabSpecName", "RouteMap")).setup().get();
        TabHost host = tabs.getTabHost();
        // All 8 tabs exist, but only the first five are visible.
        assertEquals(8, host.getTabWidget().getTabCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(i >= 5 ? View.GONE : View.VISIBLE, host.getTabWidget().getChildAt(i).getVisibility());
        }
        // Asking for RouteMap must land on index 6, tagged RouteMaps, and the last tab intent
        // started must name RouteMapsActivity.
        assertEquals(6, host.getCurrentTab());
        assertEquals("RouteMaps", host.getCurrentTabTag());
        // STARTED is a static list that this test never clears, so only its last entry is checked.
        List<Intent> started = RealTabHost.Children.STARTED;
        assertEquals(RouteMapsActivity.class.getName(),
                started.get(started.size() - 1).getComponent().getClassName());

        // Switching to tab 0 must finish the tab activity.
        host.setCurrentTab(0);
        assertTrue(tabs.isFinishing());
    }
}
