/*
 * Stand-in for Google Play services, which are not served: a plain map that lets the app run.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * A plain map: a coloured area with its markers as dots. A tap on a marker is a marker click,
 * elsewhere a map click at that point.
 */
public class MapView extends View {

    private static final int MARKER_RADIUS = 24;
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(200, 230, 201));
        paint.setColor(Color.rgb(198, 40, 40));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.markers) {
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            canvas.drawCircle(p.x, p.y, MARKER_RADIUS / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            tap(Math.round(event.getX()), Math.round(event.getY()));
        }
        return true;
    }

    private void tap(int x, int y) {
        Projection projection = map.getProjection();
        for (Marker marker : map.markers) {
            Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(p.x - x, p.y - y) <= MARKER_RADIUS) {
                if (map.markerClickListener != null) {
                    map.markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
        if (map.mapClickListener != null) {
            map.mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }
}
