/*
 * Map item that holds a split's end location, its name as title and the formatted split text.
 */
package com.quamenix.apps.mobile.android.Trackmaster.overlay;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class LapDataOverlayItem extends OverlayItem
{
  public LapDataOverlayItem(GeoPoint point, String title, String snippet)
  {
    super(point, title, snippet);
  }
}
