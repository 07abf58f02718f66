package ge.com.ttc.transit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dataserver.DataServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.net.URLDecoder;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import org.robolectric.shadows.ShadowDialog;

/** What the job tests share: the data server stand-in, the database, waiting and reading. */
public final class TestSupport {

    /** The server's clock: Monday 14 December 2026, 10:00. */
    public static final LocalDateTime SERVER_NOW = LocalDateTime.of(2026, 12, 14, 10, 0);

    /** What the app says of a database that it cannot read. */
    public static final String CORRUPTED = "The database is corrupted. Do you want to download it again?";

    private static DataServer server;

    /** What a background thread threw and nothing caught: on a phone, the app would crash. */
    private static final List<Throwable> CRASHES = new CopyOnWriteArrayList<Throwable>();

    static {
        // Set in a static block so it is in place before any test starts a thread. It replaces the
        // JVM-wide handler, so crashes surface only through waitFor.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> CRASHES.add(crash));
    }

    private TestSupport() {
    }

    /** Starts the stand-in on port 80 once for the whole run. */
    public static synchronized void startServer() throws Exception {
        // Synchronized with a null check so the run shares one server until stopServer() clears
        // it.
        if (server == null) {
            // On BindException server stays null, so a later stopServer() leaves that other server
            // running.
            try {
                // The clock is fixed at SERVER_NOW in the system zone, so server times do not move
                // during the run.
                server = new DataServer(80, Clock.fixed(SERVER_NOW.atZone(ZoneId.systemDefault())
                        .toInstant(), ZoneId.systemDefault()));
            } catch (BindException alreadyRunning) {
                // started by an earlier sandbox of this run
            }
        }
    }

    /** Turns the activity's GPS on, with a last fix at the given place. */
    public static void gpsFix(Activity activity, double latitude, double longitude) {
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the provider is enabled. Without setLastKnownLocation the app sees GPS on but no
        // location.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /**
     * Taps the button twice while the GPS has no fix yet, lets a fix arrive, taps once more
     * without a fix and closes the screen: how many GPS listeners are left after the fix, then
     * after the close.
     */
    public static String gpsListenersLeft(ActivityController<? extends Activity> screen, String button)
            throws Exception {
        Activity activity = screen.get();
        LocationManager gps = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Two taps with no location may each register a listener. The count after the location
        // arrives shows whether both went away.
        click(button(activity, button));
        click(button(activity, button));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.7017);
        here.setLongitude(44.7936);
        // Delivers the location to the registered listeners, and the waitFor then runs what they
        // posted.
        shadowOf(gps).simulateLocation(here);
        waitFor(() -> true);
        int afterFix = shadowOf(gps).getLocationUpdateListeners().size();
        // With no last location the third tap has to wait again. That leaves a listener that only
        // closing the screen can remove.
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, null); // the fix is gone again
        click(button(activity, button));
        screen.pause().stop().destroy();
        // "0 0" means the location cleared every listener and the close cleared the third tap's.
        return afterFix + " " + shadowOf(gps).getLocationUpdateListeners().size();
    }

    /** Picks stop 3 on the map that the view opens, the stops table being lost: the alert shown. */
    public static String pickFromMapWithoutStops(Activity screen, View mapButton) {
        click(mapButton);
        Intent map = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The table is dropped after the map opens but before its result returns, so the failure
        // comes from the lookup made on return.
        query("drop table stops");
        // "field" echoes the "stops" extra that the screen put into the map intent.
        shadowOf(screen).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("location", "stop")
                .putExtra("field", map.getStringExtra("stops")).putExtra("p_id", "3"));
        return alertMessage();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static File databaseFile() {
        return new File(context().getFilesDir() + "/databases/ttc_dbm.db");
    }

    /** Stops the stand-in, so that the server cannot be reached. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            // Reset so the next startServer() creates a new server.
            server = null;
        }
    }

    /** Puts the server's database where the app reads it, as a finished download leaves it. */
    public static void installDatabase() throws Exception {
        // The archive is fetched from the data server, so it must be running first.
        startServer();
        File file = databaseFile();
        file.getParentFile().mkdirs();
        try (InputStream in = new URL("http://mobile-data.example/mobapp/data-72.zip").openStream();
                ZipInputStream zip = new ZipInputStream(in)) {
            // Only the archive's first entry is written, as the database file.
            zip.getNextEntry();
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                // read() returns -1 at the end of the entry, which ends the copy.
                for (int n; (n = zip.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, as background tasks post their results;
     * fails when a background thread has crashed meanwhile.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up 15 seconds after the start.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean holds = condition.call();
            // Checked after the condition and before returning, so a crash fails the wait even
            // when the condition already holds.
            if (!CRASHES.isEmpty()) {
                // Only the first crash is removed, so any others fail the next waitFor.
                throw new AssertionError("a background thread crashed", CRASHES.remove(0));
            }
            if (holds) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Gives background threads time to post before the next idle.
            Thread.sleep(20);
        }
    }

    /** Runs a query on the installed database, each row's columns joined by "|". */
    public static List<String> query(String sql, String... args) {
        // Opened read-write so tests can drop and update tables. Closing in finally leaves no
        // handle open between calls.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile().getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        List<String> rows = new ArrayList<String>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // getString() on a NULL column gives null, which appends as "null".
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /**
     * Types into a field and picks the suggestion whose text is wanted, as a tap on the drop-down
     * does: the field shows the item, then the field's item listener hears the pick.
     */
    public static void choose(AutoCompleteTextView field, String typed, String wanted) throws Exception {
        field.requestFocus();
        field.setText(typed);
        // Filtering runs off the main thread. This waits until results holding the wanted text
        // have been published.
        waitFor(() -> position(field.getAdapter(), wanted) >= 0);
        ListAdapter adapter = field.getAdapter();
        int pos = position(adapter, wanted);
        // This ListView only serves as the parent for getView() and the click, as the drop-down
        // list would.
        ListView list = new ListView(field.getContext());
        list.setAdapter(adapter);
        View row = adapter.getView(pos, null, list);
        // false blocks a new filtering pass, which could replace the adapter contents and shift
        // pos.
        field.setText(adapter.getItem(pos).toString(), false);
        // Throws NullPointerException if the field has no item listener.
        field.getOnItemClickListener().onItemClick(list, row, pos, adapter.getItemId(pos));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(ListAdapter adapter, String wanted) {
        // A null adapter counts as no match, so waitFor keeps waiting until the field has one.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Exact, case-sensitive comparison of toString().
            if (adapter.getItem(i).toString().equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    /** The button showing the given text, for the buttons that a layout wires by onClick. */
    public static Button button(Activity activity, String text) {
        // Returns the first match in depth-first order, or null when no Button shows that text.
        return find(activity.getWindow().getDecorView(), text);
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** The page last given to the WebView by loadData, decoded. */
    public static String page(WebView view) throws Exception {
        if (shadowOf(view).getLastLoadData() == null) {
            return null;
        }
        return URLDecoder.decode(shadowOf(view).getLastLoadData().data.replace(" ", "%20"), "UTF-8");
    }

    /** Clicks a view and lets the main looper run what the click posted. */
    public static void click(View view) {
        view.performClick();
        // Runs only what the click posted to the main looper. Background results need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last alert shown, progress and picker dialogs left aside. */
    public static AlertDialog latestAlert() {
        AlertDialog latest = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Exact class comparison leaves out AlertDialog subclasses such as ProgressDialog and
            // picker dialogs. The last one in shown order wins, dismissed or not.
            if (d.getClass() == AlertDialog.class) {
                latest = (AlertDialog) d;
            }
        }
        return latest;
    }

    public static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    public static String alertMessage() {
        // Null when no alert was shown.
        return latestAlert() == null ? null : String.valueOf(shadowOf(latestAlert()).getMessage());
    }

    /** The texts of the visible views under the given one, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews, so their texts count too. Empty texts are left
        // out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
