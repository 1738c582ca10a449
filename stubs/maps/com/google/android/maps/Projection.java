// Plain stand-in for the Google Maps add-on (com.google.android.maps): no tiles, no renderer.
package com.google.android.maps;

import android.graphics.Point;

/** Maps GeoPoints to the MapView's pixels and back. */
public interface Projection {

	/** Fills out (or a new Point when out is null) and returns it. */
	Point toPixels(GeoPoint in, Point out);

	/**
	 * Lacks the add-on's metersToEquatorPixels.
	 */
	GeoPoint fromPixels(int x, int y);
}
