/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps): a line through points,
 * kept but not drawn.
 */
package com.mapquest.android.maps;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class LineOverlay extends Overlay {
    private final Paint paint;
    private List<GeoPoint> data = new ArrayList<GeoPoint>();
    private String key;

    public LineOverlay(Paint paint) {
        this.paint = paint;
    }

    public void setData(List<GeoPoint> data) {
        this.data = data;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
