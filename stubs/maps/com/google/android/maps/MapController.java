// Plain stand-in for the Google Maps add-on (com.google.android.maps): no tiles, no renderer.
package com.google.android.maps;

/** Keeps the map's centre and zoom level; every change takes effect at once (no animation). */
public class MapController {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private MapView mMapView;
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Returns the zoom level set, kept within 1..21. */
	public int setZoom(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mMapView.mapChanged();
		return mZoom;
	}

	public void animateTo(GeoPoint point) {
		mCenter = point;
		mMapView.mapChanged();
	}

	/** The closest zoom at which the spans fit in the view, around the current centre. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		// Before the first layout the view counts as one 256-pixel tile.
		int w = mMapView.getWidth() > 0 ? mMapView.getWidth() : 256;
		int h = mMapView.getHeight() > 0 ? mMapView.getHeight() : 256;
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && (Math.abs(latSpanE6) > MapView.e6PerPixel(zoom) * h
				|| Math.abs(lonSpanE6) > MapView.e6PerPixel(zoom) * w))
			zoom--;
		setZoom(zoom);
	}
}
