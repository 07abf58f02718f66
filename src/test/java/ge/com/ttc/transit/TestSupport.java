package ge.com.ttc.transit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import dataserver.DataServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import org.robolectric.shadows.ShadowAlertDialog;

/** What the job tests share: the data server stand-in, the database, waiting and reading. */
public final class TestSupport {

    /** The server's clock: Monday 14 December 2026, 10:00. */
    public static final LocalDateTime SERVER_NOW = LocalDateTime.of(2026, 12, 14, 10, 0);

    private static DataServer server;

    private TestSupport() {
    }

    /** Starts the stand-in on port 80 once for the whole run. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            try {
                server = new DataServer(80, Clock.fixed(SERVER_NOW.atZone(ZoneId.systemDefault())
                        .toInstant(), ZoneId.systemDefault()));
            } catch (BindException alreadyRunning) {
                // started by an earlier sandbox of this run
            }
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static File databaseFile() {
        return new File(context().getFilesDir() + "/databases/ttc_dbm.db");
    }

    /** Puts the server's database where the app reads it, as a finished download leaves it. */
    public static void installDatabase() throws Exception {
        startServer();
        File file = databaseFile();
        file.getParentFile().mkdirs();
        try (InputStream in = new URL("http://mobile-data.example/mobapp/data-72.zip").openStream();
                ZipInputStream zip = new ZipInputStream(in)) {
            zip.getNextEntry();
            try (FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = zip.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, as background tasks post their results. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static String alertMessage() {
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
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
