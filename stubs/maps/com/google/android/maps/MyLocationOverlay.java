// Plain stand-in for the Google Maps add-on (com.google.android.maps): no tiles, no renderer.
package com.google.android.maps;

import java.util.ArrayList;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The user's position from the GPS provider, while enableMyLocation() is in effect. Fixes arrive
 * on the main thread, and so do the runOnFirstFix runnables. Nothing is drawn and there is no
 * compass.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private LocationManager mLocationManager;
	private MapView mMapView;
	private GeoPoint mMyLocation;
	private ArrayList<Runnable> mFirstFix = new ArrayList<Runnable>();

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
	}

	/** Starts listening; returns whether the GPS provider is enabled. */
	public boolean enableMyLocation() {
		// Only the GPS provider is used in this stub, while the add-on also registers with the
		// network provider.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this,
				Looper.getMainLooper());
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	/**
	 * Always false in this stub, while the add-on starts the orientation sensor.
	 */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	/** The last fix, or null before the first. */
	public GeoPoint getMyLocation() {
		return mMyLocation;
	}

	/** Runs r now if there is a fix (returns true), else once the first fix arrives. */
	public boolean runOnFirstFix(Runnable r) {
		if (mMyLocation != null) {
			r.run();
			return true;
		}
		mFirstFix.add(r);
		return false;
	}

	/** A tap on the user's own position; this stand-in never reports one. */
	protected boolean dispatchTap() {
		return false;
	}

	public void onLocationChanged(Location location) {
		mMyLocation = new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		ArrayList<Runnable> waiting = mFirstFix;
		mFirstFix = new ArrayList<Runnable>();
		for (Runnable r : waiting)
			r.run();
		mMapView.invalidate();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
