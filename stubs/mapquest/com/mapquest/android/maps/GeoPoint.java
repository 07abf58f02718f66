/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps), which no registry
 * serves: only the members the app calls. A point in degrees, or in 1e-6 degree integers.
 */
package com.mapquest.android.maps;

public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this(latitudeE6 / 1E6, longitudeE6 / 1E6);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
