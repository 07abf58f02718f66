/*
 * Finds the launcher activity by asking the package manager which activities in this package
 * answer a MAIN intent with the LAUNCHER category. It builds the first one through setup(), then
 * prints each text that TestSupport.texts finds on it. It also prints the texts of the newest
 * alert if that alert is still showing. It asserts nothing.
 */
package ge.com.ttc.transit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the manifest's launcher activity under Robolectric and prints what the screen and the
 * dialog over it show. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(TestSupport.context().getPackageName());
        // get(0) takes the first match and throws IndexOutOfBoundsException if the manifest
        // declares no launcher.
        ResolveInfo launcher = TestSupport.context().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, main).setup().get();
        TestSupport.waitFor(() -> true);

        System.out.println("== " + cls.getSimpleName() + " ==");
        for (String text : TestSupport.texts(activity)) {
            System.out.println("  " + text);
        }
        AlertDialog dialog = TestSupport.latestAlert();
        // latestAlert() can be null when no dialog was ever built, and a dismissed one is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            for (String text : TestSupport.texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }
    }
}
