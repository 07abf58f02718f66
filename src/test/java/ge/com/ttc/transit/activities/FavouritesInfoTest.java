/*
 * Covers two screens. The favourites list reads and removes stops stored through InternalDatabase.
 * The info web page picks its file from the language and from any copy under the files directory,
 * and its JavaScript handler methods and link clicks become intents. Handler arguments are taken
 * from the bundled page with a regular expression, so the checks use whatever values the page
 * passes.
 */
package ge.com.ttc.transit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.TestSupport;
import ge.com.ttc.transit.db.InternalDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavouritesInfoTest {

    @Test
    public void starredStopsAreListedAndRemoved() throws Exception {
        TestSupport.installDatabase();
        InternalDatabase favourites = new InternalDatabase(TestSupport.context());
        favourites.insertFavorite("1004");
        favourites.insertFavorite("1007");

        UserFavoritesActivity activity = Robolectric.buildActivity(UserFavoritesActivity.class).setup().get();
        // With no row selected, remove only shows a toast.
        TestSupport.click(activity.findViewById(R.id.idRemoveFavoriteButton));
        assertEquals("Please select a stop", ShadowToast.getTextOfLatestToast());

        // The history button shows the favourites layout; the second press near the end hides it
        // again.
        TestSupport.click(activity.findViewById(R.id.idShowHistoryBtn));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idShowFavoritesLayout).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.idFavoritesListView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Freedom Square - Pushkin St", list.getAdapter().getItem(0).toString());

        // Selecting row 0 with a null view is enough for remove to act on the stop stored as 1004.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        TestSupport.click(activity.findViewById(R.id.idRemoveFavoriteButton));
        assertFalse(favourites.checkFavorite("1004"));
        // The list must refresh to the one remaining stop without rebuilding the activity.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Station Square - Tsinamdzgvrishvili St", list.getAdapter().getItem(0).toString());

        TestSupport.click(activity.findViewById(R.id.idShowHistoryBtn));
        assertEquals(View.GONE, activity.findViewById(R.id.idShowFavoritesLayout).getVisibility());
    }

    private static String loaded(InfoWithWebviewActivity activity) {
        // Reports the URL last loaded into the info web view, as the shadow records it.
        return shadowOf((WebView) activity.findViewById(R.id.idInfoWebView)).getLastLoadedUrl();
    }

    @Test
    public void theInfoPageFollowsTheLanguageAndADownloadedCopy() throws Exception {
        assertEquals("file:///android_asset/info-en.html",
                loaded(Robolectric.buildActivity(InfoWithWebviewActivity.class).setup().get()));

        File copy = new File(TestSupport.context().getFilesDir(), "databases/info-en.html");
        copy.getParentFile().mkdirs();
        new FileOutputStream(copy).close();
        assertEquals("file:///" + copy.getPath(),
                loaded(Robolectric.buildActivity(InfoWithWebviewActivity.class).setup().get()));

        // Georgian is stored, and TableActivity is rebuilt to apply it, so the page becomes
        // info.html. The finally block restores "default" the same way.
        new InternalDatabase(TestSupport.context()).insertLanguage("ge");
        Robolectric.buildActivity(TableActivity.class).setup();
        try {
            assertEquals("file:///android_asset/info.html",
                    loaded(Robolectric.buildActivity(InfoWithWebviewActivity.class).setup().get()));
        } finally {
            new InternalDatabase(TestSupport.context()).insertLanguage("default");
            Robolectric.buildActivity(TableActivity.class).setup();
        }
    }

    private static String argument(String page, String method) {
        // Captures the single-quoted argument of the first handler.method('...') call in the page,
        // for example x from handler.call('x'); if the call is absent, the assertion names the
        // method.
        Matcher m = Pattern.compile("handler\\." + method + "\\('([^']*)'\\)").matcher(page);
        assertTrue(method, m.find());
        return m.group(1);
    }

    @Test
    public void thePageHandlersStartTheirIntents() throws Exception {
        InfoWithWebviewActivity activity = Robolectric.buildActivity(InfoWithWebviewActivity.class).setup().get();
        InfoWithWebviewActivity.JavaScriptInterface handler = (InfoWithWebviewActivity.JavaScriptInterface)
                shadowOf((WebView) activity.findViewById(R.id.idInfoWebView)).getJavascriptInterface("handler");
        String page;
        try (InputStream in = activity.getAssets().open("info-en.html")) {
            // The \A delimiter makes the scanner return the whole stream as one token.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }

        handler.call(argument(page, "call"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+995322000000", call.getDataString());

        handler.open(argument(page, "open"));
        // The started intent carries the real one in EXTRA_INTENT, as a chooser does, so the link
        // is read from that inner intent.
        Intent browser = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.transit.example", browser.getDataString());

        handler.openFb(argument(page, "openFb"));
        Intent fb = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.facebook.com/transit.example", fb.getDataString());

        handler.sendEmail(argument(page, "sendEmail"));
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@transit.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // This handler takes no argument, so only its presence in the page is checked before it is
        // called.
        assertTrue(page.contains("handler.loadTimetableActivity()"));
        handler.loadTimetableActivity();
        assertEquals(ScheduleActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WebView web = (WebView) activity.findViewById(R.id.idInfoWebView);
        // Returning true means the web view does not load the link itself; an outside intent
        // carries it instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://elsewhere.example/"));
        Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://elsewhere.example/", link.getDataString());
    }
}
