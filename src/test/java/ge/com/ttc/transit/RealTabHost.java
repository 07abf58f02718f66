package ge.com.ttc.transit;

import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's TabActivity, TabHost and TabSpec shadows keep tab indicators outside the
 * TabWidget; these replace them with shadows of their own that do nothing, so the framework's
 * tab host runs as on a device. Only the tabs' activities are not created: the local activity
 * manager records the intent a tab starts and hands back an empty window.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * Extending ShadowActivityGroup keeps Robolectric's ActivityGroup handling while TabActivity's
     * own code runs.
     */
    @Implements(TabActivity.class)
    public static class Activity extends ShadowActivityGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(LocalActivityManager.class)
    public static class Children {
        /**
         * Static, so it holds the intents of every tab started in this JVM until something clears
         * it.
         */
        public static final List<Intent> STARTED = new ArrayList<Intent>();

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            STARTED.add(intent);
            // The window of a new bare Activity is what the tab host attaches, so the tab's own
            // activity class is never built.
            return Robolectric.buildActivity(android.app.Activity.class).create().get().getWindow();
        }
    }
}
