/*
 * Stand-in for Google Play services, which are not served: a plain map that lets the app run.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/** Web Mercator between the map and its view: 256 pixels for the world at zoom 0. */
public class Projection {

    private final GoogleMap map;
    private final double world;

    Projection(GoogleMap map) {
        this.map = map;
        this.world = 256 * Math.pow(2, map.zoom);
    }

    private double x(LatLng p) {
        return (p.longitude + 180) / 360 * world;
    }

    private double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(x(p) - x(map.target) + map.view.getWidth() / 2.0),
                (int) Math.round(y(p) - y(map.target) + map.view.getHeight() / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - map.view.getWidth() / 2.0 + x(map.target);
        double y = point.y - map.view.getHeight() / 2.0 + y(map.target);
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(lat, x / world * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        int w = map.view.getWidth();
        int h = map.view.getHeight();
        return new VisibleRegion(fromScreenLocation(new Point(0, h)), fromScreenLocation(new Point(w, h)),
                fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(w, 0)));
    }
}
