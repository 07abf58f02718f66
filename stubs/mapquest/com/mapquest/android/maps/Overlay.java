/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps): a layer of the map
 * that is handed the map's touches.
 */
package com.mapquest.android.maps;

import android.view.MotionEvent;

public abstract class Overlay {

    public interface OverlayTapListener {
        void onTap(GeoPoint pt, MapView mapView);
    }

    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
