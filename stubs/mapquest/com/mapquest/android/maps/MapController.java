/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps): moves and zooms its
 * MapView.
 */
package com.mapquest.android.maps;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    /**
     * Jumps at once here, unlike MapQuest's animateTo, which animates the move.
     */
    public void setZoom(int zoom) {
        map.zoomTo(zoom);
    }

    public void setCenter(GeoPoint center) {
        map.moveTo(center);
    }

    public void animateTo(GeoPoint center) {
        map.moveTo(center);
    }
}
