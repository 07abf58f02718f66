/*
 * Exercises DatabaseDownloader and the home screen's version check against the local server that
 * TestSupport starts before each test. The cases are a full download and unpack, up-to-date and
 * offline replies, the language toggle, and a newer-version notice. Two helpers change the setup:
 * versionOnly swaps in a server that answers only the version request, and the last test feeds a
 * half archive straight to Unzipper.
 */
package ge.com.ttc.transit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.TextView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.TestSupport;
import ge.com.ttc.transit.db.InternalDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void server() throws Exception {
        TestSupport.startServer();
    }

    private DatabaseDownloader open() {
        return Robolectric.buildActivity(DatabaseDownloader.class).setup().get();
    }

    @Test
    public void downloadsUnpacksAndReportsTheDatabase() throws Exception {
        DatabaseDownloader downloader = open();
        TestSupport.click(downloader.findViewById(R.id.download_button));
        TestSupport.waitFor(() -> "Download complete".equals(TestSupport.alertMessage()));

        // The version and the 14 stops come from the archive the server hands out, so they prove
        // the new database was unpacked in place.
        assertEquals("[72]", TestSupport.query("select p_id from version_table").toString());
        assertEquals("[14]", TestSupport.query("select count(*) from stops").toString());
        assertTrue(new File(TestSupport.context().getFilesDir(), "archive").isDirectory());
        NotificationManager notifications = (NotificationManager)
                TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Download complete",
                shadowOf(shadowOf(notifications).getNotification(0)).getContentText());

        // Confirming the completion alert must finish the downloader.
        TestSupport.click(TestSupport.latestAlert().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        assertTrue(downloader.isFinishing());
    }

    @Test
    public void reportsAnUpToDateDatabaseOrNoNetwork() throws Exception {
        // The installed database already has the version the server announces, so the download
        // stops at the up-to-date message.
        TestSupport.installDatabase();
        DatabaseDownloader downloader = open();
        TestSupport.click(downloader.findViewById(R.id.download_button));
        TestSupport.waitFor(() -> "The database is up to date".equals(TestSupport.alertMessage()));

        ConnectivityManager net = (ConnectivityManager)
                TestSupport.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline. The message is asserted without waiting, so it
        // has to appear during the click itself.
        shadowOf(net).setActiveNetworkInfo(null);
        TestSupport.click(downloader.findViewById(R.id.download_button));
        assertEquals("No network connection", TestSupport.alertMessage());
    }

    @Test
    public void theLanguageButtonSwitchesToGeorgianAndBack() throws Exception {
        TestSupport.installDatabase();
        DatabaseDownloader downloader = open();
        Button language = (Button) downloader.findViewById(R.id.idChangeLanguageButton);
        TestSupport.click(language);
        assertEquals("ge", new InternalDatabase(TestSupport.context()).getLanguage());
        assertEquals("English", language.getText().toString());
        // The label must switch to Georgian at once, while the button's own caption offers the
        // other language.
        assertEquals("ბაზის ჩამოტვირთვა", ((Button) downloader.findViewById(R.id.download_button)).getText());

        // The home screen is built after the switch, and its resources must resolve to the
        // Georgian strings, including the column name name_geo.
        TableActivity home = Robolectric.buildActivity(TableActivity.class).setup().get();
        assertEquals("გაჩერების დაფა", ((TextView) ((android.view.ViewGroup)
                home.findViewById(R.id.layoutStops)).getChildAt(0)).getText());
        assertEquals("name_geo", home.getString(R.string.stops_name));

        // A second press stores "default", and a freshly built home resolves stops_name to
        // name_eng again.
        TestSupport.click(language);
        assertEquals("default", new InternalDatabase(TestSupport.context()).getLanguage());
        assertEquals("ქართული", language.getText().toString());
        home = Robolectric.buildActivity(TableActivity.class).setup().get();
        assertEquals("name_eng", home.getString(R.string.stops_name));
    }

    @Test
    public void theHomeScreenAnnouncesANewerDatabase() throws Exception {
        TestSupport.installDatabase();
        // Lowering the stored version to 71 makes the served one newer, which home must announce
        // without deleting anything.
        TestSupport.query("update version_table set p_id = 71");
        Robolectric.buildActivity(TableActivity.class).setup();
        TestSupport.waitFor(() -> TestSupport.alertMessage() != null);
        assertEquals("A new version of the database is available. Download it from the settings.",
                TestSupport.alertMessage());
    }

    /** Takes the data server's place with a version answer and nothing else to give. */
    private static HttpServer versionOnly(String answer) throws Exception {
        // The shared server is stopped first so this one can bind in its place; callers stop it
        // and restart TestSupport's server in finally.
        TestSupport.stopServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes("UTF-8");
            boolean version = exchange.getRequestURI().getPath().equals("/mobapp/version");
            // Only the version path gets 200 with the answer as body; any other path gets 404, and
            // -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(version ? 200 : 404, version ? body.length : -1);
            if (version) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void aFailedDownloadOrAVersionThatIsNoNumberIsReported() throws Exception {
        TestSupport.installDatabase();
        // "73" is newer than the installed version, so the downloader goes on to fetch the
        // archive, which this server answers with 404.
        HttpServer server = versionOnly("73");
        try {
            DatabaseDownloader downloader = open();
            TestSupport.click(downloader.findViewById(R.id.download_button));
            TestSupport.waitFor(() -> "Could not reach the server".equals(TestSupport.alertMessage()));
            // After the failure, back must close the downloader.
            downloader.onBackPressed();
            assertTrue(downloader.isFinishing());
        } finally {
            server.stop(0);
        }
        // A version reply that is an HTML page rather than a number must end in the same
        // unreachable-server message.
        server = versionOnly("<html>Service unavailable</html>");
        try {
            // Dismissing the earlier alert means the isShowing wait below can pass only on a new
            // dialog.
            TestSupport.latestAlert().dismiss();
            Robolectric.buildActivity(TableActivity.class).setup(); // its check runs first
            TestSupport.click(open().findViewById(R.id.download_button));
            TestSupport.waitFor(() -> TestSupport.latestAlert().isShowing());
            assertEquals("Could not reach the server", TestSupport.alertMessage());
        } finally {
            server.stop(0);
            TestSupport.startServer();
        }
    }

    @Test
    public void aTruncatedArchiveIsReportedNotCompleted() throws Exception {
        byte[] zip;
        // Reads the whole archive as served, so the truncated copy below starts from real content.
        try (InputStream in = new URL("http://mobile-data.example/mobapp/data-72.zip").openStream()) {
            zip = in.readAllBytes();
        }
        File archive = new File(TestSupport.context().getFilesDir(), "archive/archive.zip");
        archive.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(archive)) {
            // Only the first half of the bytes is written, leaving a zip that cannot be read to
            // its end.
            out.write(Arrays.copyOf(zip, zip.length / 2));
        }
        DatabaseDownloader downloader = open();
        // Unzipper runs directly on the file already in place, with an empty argument and without
        // any download.
        downloader.new Unzipper(downloader.getApplicationContext()).execute("");
        TestSupport.waitFor(() -> TestSupport.alertMessage() != null);
        // The truncated archive must produce the generic error, not the completion message.
        assertEquals("Something went wrong", TestSupport.alertMessage());
    }
}
