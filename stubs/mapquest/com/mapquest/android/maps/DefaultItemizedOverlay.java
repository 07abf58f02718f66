/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps): markers sharing one
 * icon. A tap focuses the marker under the finger (-1 when none) and tells the tap listener.
 */
package com.mapquest.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers are only kept and hit-tested here, never drawn, whereas the SDK's overlay draws each
 * item with its marker icon.
 */
public class DefaultItemizedOverlay extends Overlay {
    private final Drawable marker;
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();
    private OverlayTapListener tapListener;
    private int lastFocusedIndex = -1;

    public DefaultItemizedOverlay(Drawable marker) {
        this.marker = marker;
    }

    public void addItem(OverlayItem item) {
        items.add(item);
    }

    public OverlayItem getItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public int getLastFocusedIndex() {
        return lastFocusedIndex;
    }

    public void setTapListener(OverlayTapListener listener) {
        tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        int reach = marker == null ? 16
                : Math.max(marker.getIntrinsicWidth(), marker.getIntrinsicHeight()) / 2 + 4;
        lastFocusedIndex = -1;
        Point p = new Point();
        for (int i = 0; i < items.size(); i++) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), p);
            if (Math.abs(p.x - event.getX()) <= reach && Math.abs(p.y - event.getY()) <= reach) {
                lastFocusedIndex = i;
                break;
            }
        }
        if (tapListener != null) {
            tapListener.onTap(mapView.getProjection().fromPixels((int) event.getX(),
                    (int) event.getY()), mapView);
        }
        return lastFocusedIndex > -1;
    }
}
