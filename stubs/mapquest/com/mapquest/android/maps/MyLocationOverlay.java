/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps): the user's position,
 * taken from the LocationManager's GPS provider; what runOnFirstFix was given runs on the first
 * fix. No compass is read.
 */
package com.mapquest.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The position is tracked but never drawn, unlike the SDK's overlay, which marks it on the map.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager manager;
    private final List<Runnable> onFirstFix = new ArrayList<Runnable>();
    private GeoPoint myLocation;

    public MyLocationOverlay(Context context, MapView mapView) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void enableMyLocation() {
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this,
                Looper.getMainLooper());
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null && myLocation == null) {
            onLocationChanged(last);
        }
    }

    public void disableMyLocation() {
        manager.removeUpdates(this);
    }

    public void enableCompass() {
    }

    public void disableCompass() {
    }

    /**
     * This stub ignores the flag, so the map is not recentred as fixes arrive, unlike the SDK,
     * which keeps it on the user while following is on.
     */
    public void setFollowing(boolean following) {
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    public void runOnFirstFix(Runnable runnable) {
        if (myLocation != null) {
            runnable.run();
        } else {
            onFirstFix.add(runnable);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        myLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
        List<Runnable> waiting = new ArrayList<Runnable>(onFirstFix);
        onFirstFix.clear();
        for (Runnable r : waiting) {
            r.run();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
