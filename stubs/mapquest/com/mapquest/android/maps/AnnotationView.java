/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps): the bubble that holds
 * an inner view and shows it over the map for a marker.
 */
package com.mapquest.android.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AnnotationView extends FrameLayout {
    private final MapView map;

    public AnnotationView(MapView map) {
        super(map.getContext());
        this.map = map;
        setVisibility(GONE);
    }

    /**
     * Ignored here, while MapQuest draws the bubble with this radius.
     */
    public void setBubbleRadius(int radius) {
    }

    public void setAnimated(boolean animated) {
    }

    public void setInnerView(View inner) {
        removeAllViews();
        addView(inner);
    }

    public void showAnnotationView(OverlayItem item) {
        if (getParent() == null && map.getParent() instanceof ViewGroup) {
            ((ViewGroup) map.getParent()).addView(this);
        }
        setVisibility(VISIBLE);
    }
}
