// Plain stand-in for the Google Maps add-on (com.google.android.maps): no tiles, no renderer.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
