// Plain stand-in for the Google Maps add-on (com.google.android.maps): no tiles, no renderer.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * This stub lacks the add-on's getters, such as getPoint() and getTitle().
 */
public class OverlayItem {
	GeoPoint mPoint;
	String mTitle;
	String mSnippet;
	// null: the overlay's default marker is used
	Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}
}
