/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps): converts between
 * screen pixels and points, 256 pixels spanning 360 degrees at zoom 0, the centre in the middle
 * of the view.
 */
package com.mapquest.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView map;

    Projection(MapView map) {
        this.map = map;
    }

    /**
     * Linear in latitude here, while MapQuest's tiles use Mercator, so latitudes away from the
     * centre differ.
     */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.getZoomLevel()) / 360.0;
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint c = map.getMapCenter();
        return new GeoPoint(c.getLatitude() - (y - map.getHeight() / 2.0) / pixelsPerDegree(),
                c.getLongitude() + (x - map.getWidth() / 2.0) / pixelsPerDegree());
    }

    public Point toPixels(GeoPoint point, Point out) {
        GeoPoint c = map.getMapCenter();
        Point p = out == null ? new Point() : out;
        p.x = (int) Math.round(map.getWidth() / 2.0
                + (point.getLongitude() - c.getLongitude()) * pixelsPerDegree());
        p.y = (int) Math.round(map.getHeight() / 2.0
                - (point.getLatitude() - c.getLatitude()) * pixelsPerDegree());
        return p;
    }
}
