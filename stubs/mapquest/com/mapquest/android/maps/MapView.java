/*
 * Stand-in for the MapQuest Android map SDK (com.mapquest.android.maps), a renderer that is not
 * rebuilt: the view keeps a centre, a zoom and its overlays and draws no tiles. Listeners hear
 * moveEnd and zoomEnd once the map settles after a change (posted), and touches go to the
 * overlays, the topmost first.
 */
package com.mapquest.android.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    /**
     * This stub only ever calls zoomEnd and moveEnd, whereas the SDK's map also raises the other
     * callbacks for touches, loading and the start of moves and zooms.
     */
    public interface MapViewEventListener {
        void longTouch(MapView mapView);

        void mapLoaded(MapView mapView);

        void move(MapView mapView);

        void moveEnd(MapView mapView);

        void moveStart(MapView mapView);

        void touch(MapView mapView);

        void zoomEnd(MapView mapView);

        void zoomStart(MapView mapView);
    }

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final List<MapViewEventListener> listeners = new ArrayList<MapViewEventListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0.0, 0.0);
    private int zoom = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    /**
     * This stub ignores the flag, so no zoom buttons appear, unlike the SDK, which shows them when
     * it is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void addMapViewEventListener(MapViewEventListener listener) {
        listeners.add(listener);
    }

    void zoomTo(int level) {
        zoom = level;
        handler.post(new Runnable() {
            public void run() {
                for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
                    l.zoomEnd(MapView.this);
                }
            }
        });
    }

    void moveTo(GeoPoint point) {
        center = point;
        handler.post(new Runnable() {
            public void run() {
                for (MapViewEventListener l : new ArrayList<MapViewEventListener>(listeners)) {
                    l.moveEnd(MapView.this);
                }
            }
        });
    }

    /**
     * Drags and pinches neither pan nor zoom this stub as they do the SDK's map; touches only
     * reach the overlays.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> layers = new ArrayList<Overlay>(overlays);
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        return true;
    }
}
