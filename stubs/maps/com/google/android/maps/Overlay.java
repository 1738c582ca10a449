// Plain stand-in for the Google Maps add-on (com.google.android.maps): no tiles, no renderer.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/** A layer on the map; MapView draws it and passes it every touch. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returning true consumes the event: lower overlays and the tap check do not see it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** A tap at pixel (x, y) of the map; true if this overlay took it. */
	boolean tapAt(int x, int y, MapView mapView) {
		return false;
	}
}
