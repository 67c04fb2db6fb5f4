// Stand-in for the Google Maps v1 add-on's MapActivity (not served): a plain Activity that
// asks its subclasses whether a route is shown.
package com.google.android.maps;

import android.app.Activity;

/**
 * A plain Activity here; the add-on's MapActivity also runs the map's own setup and lifecycle.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
