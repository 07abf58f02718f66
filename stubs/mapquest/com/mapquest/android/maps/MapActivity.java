/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps): the activity that
 * hosts a MapView.
 */
package com.mapquest.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
