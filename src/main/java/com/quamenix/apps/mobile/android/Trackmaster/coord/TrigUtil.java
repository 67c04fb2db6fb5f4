package com.quamenix.apps.mobile.android.Trackmaster.coord;

import com.google.android.maps.GeoPoint;
import com.quamenix.apps.mobile.android.Trackmaster.data.Data;
import com.quamenix.apps.mobile.android.Trackmaster.data.SplitMarker;

import java.util.ArrayList;

/**
 * Distances here are straight-line chords between ECEF points in metres, not paths along the
 * surface.
 */
public class TrigUtil {
    
    /**
     * Gets a projected point from a line that is perpendicular to the given point. 
     * 
     * @param segmentXYZA The starting point of the segment.
     * @param segmentXYZB The end point of the segment.
     * @param xyz The test marker in ECEF coordinates.
     * 
     * @param inclusive If true, no projections will be made onto the infinitely extended line.
     * 
     * @return The projected point.
     */
    private static double[] getProjection(double[] segmentXYZA, double[] segmentXYZB, double[] xyz, boolean inclusive) {
        // Both end points and xyz must hold at least segmentXYZA.length entries.
        int numDimensions = segmentXYZA.length ; // assuming numerically equal
        double[] segmentXYZV = new double[numDimensions];
        double[] testXYZVprime = new double[numDimensions];
        double[] result = new double[numDimensions];
        for (int i=0; i<numDimensions; i++) {
            // V points from B to A. A + c*V is the projection for either direction, because c
            // carries the sign.
            segmentXYZV[i] = segmentXYZA[i] - segmentXYZB[i];
            testXYZVprime[i] = xyz[i] - segmentXYZA[i];
        }
        double dotVprime = 0;
        double dotV = 0;
        for (int i=0; i<numDimensions; i++) {
            dotVprime += testXYZVprime[i]*segmentXYZV[i];
            dotV += segmentXYZV[i]*segmentXYZV[i];
        }
        // If A and B coincide, dotV is 0 and every result entry is NaN. The clamping tests below
        // are all false for NaN, so the NaN point is returned.
        double c = dotVprime/dotV;
        // solve for the projection point
        for (int i=0; i<numDimensions; i++) {
            result[i] = segmentXYZA[i] + c*segmentXYZV[i];
        }
        int inversionFound = 0; // 0 = on the segment, 1 = beyond point A, 2 = beyond point B
        if (inclusive) {
          // we see if the projection is along the segment, check each dimension
          for (int i=0; i < numDimensions; i++) {
            if (result[i] > segmentXYZA[i] && result[i] > segmentXYZB[i]) {
              // projection is above both end points, so check which end point it passed
              if (segmentXYZA[i] > segmentXYZB[i]) {
                 inversionFound = 1;
                 break;
              } else {
                 inversionFound = 2;
                 break;
              }
            } else if (result[i] < segmentXYZA[i] && result[i] < segmentXYZB[i]) {
              // do the same thing with the check for outside (before the segment)
              if (segmentXYZA[i] < segmentXYZB[i]) {
                 inversionFound = 1;
                 break;
              } else {
                 inversionFound = 2;
                 break;
              }
            }
          }
        }
        // The clamped cases return the caller's own end point array, not a copy.
        if (inversionFound == 0) {
           return result;
        } else if (inversionFound == 1) {
           return segmentXYZA;
        } else {
           return segmentXYZB;
        }
     }
    
    /**
     * Find the shortest distance from the segments to the given data point.
     * 
     * Projections falling outside of a segment are clamped to the nearest end point of that
     * segment, so their proportion along the segment is 0 or 1.
     * 
     * @param segmentXYZs the x, y and z coordinates of the curve points; segmentXYZs[0][i],
     * segmentXYZs[1][i] and segmentXYZs[2][i] form point i.
     * @param x the test point x (ECEF)
     * @param y the test point y (ECEF)
     * @param z the test point z (ECEF)
     * 
     * @return the first value is the shortest distance of the point to the
     * line segments composed of point 0 to point 1, up to point n, where n 
     * is the number of points. The second value will determine which segment of the arrays it is
     * closest to. The third value is the proportion that it is along the segment it is closest to. 
     */
    private static double[] getDistSegWt(double[][] segmentXYZs, double x, double y, double z) {
        // A segment replaces the current best only with a strictly shorter distance. Ties keep the
        // earlier segment, and NaN distances never win.
        double shortestDist = Double.MAX_VALUE;
        int curSegment = 0; // index of the segment closest to the point
        double percentageOfCurSegment = 0; // percentage along the length of the shortest segment 
        
        // special case: Segment is one point, get the distance between that and the value
        int numPoints = segmentXYZs[0].length;
        // A single point yields segment 0 and proportion 0, which callers treat as no match. With
        // no points the loop does nothing and the distance stays Double.MAX_VALUE.
        if (numPoints == 1) {
            double dx = x - segmentXYZs[0][0];
            double dy = y - segmentXYZs[1][0];
            double dz = z - segmentXYZs[2][0];
            shortestDist = Math.sqrt(dx*dx + dy*dy + dz*dz);
        } else {
            // iterate through segments
            for (int i=0; i<numPoints - 1; i++) {
                double[] as = {
                    segmentXYZs[0][i],
                    segmentXYZs[1][i],
                    segmentXYZs[2][i]
                };
                double[] bs = {
                    segmentXYZs[0][i+1],
                    segmentXYZs[1][i+1],
                    segmentXYZs[2][i+1]
                };
                double[] xyz = {x,y,z};
                double[] projectedPoint = getProjection(as, bs, xyz, true);
                double testDist=getDistance(xyz, projectedPoint);
                if (testDist < shortestDist) {
                    // found new shortest distance to line, so get the proportion along segment
                    shortestDist = testDist;
                    curSegment = i;
                    // now calculate the % along the segment
                    double distFromStartToEnd = getDistance(as, bs);
                    double distFromStartToProject = getDistance(as, projectedPoint);
                    // A projection clamped to A gives exactly 0, and one clamped to B gives
                    // exactly 1, because both distances then come from the same computation.
                    // Callers rely on these exact values. For example, a 100 m segment with the
                    // projection 25 m from A gives 0.25.
                    percentageOfCurSegment = (distFromStartToProject / distFromStartToEnd);
                }
            }
        }
        double[] retval = { shortestDist, curSegment, percentageOfCurSegment };
        return retval;
    }
    
    /**
     * Iterates over a's length, so b must be at least as long.
     */
    private static double getDistance(double[] a, double[] b) {
        int numDimensions = a.length;
        double sqrDistance = 0;
        for (int i=0; i<numDimensions; i++) {
            double amtMoved = a[i] - b[i];
            sqrDistance += amtMoved*amtMoved;
        }
        return Math.sqrt(sqrDistance);
    }
    
    /**
     * Calculates the straight line distance between two points on a sphere by
     * rotating them to an ECEF coordinate system and using the Pythagorean theorem.
     * 
     * @param lat1 The latitude of the start point.
     * @param lng1 The longitude of the start point.
     * @param alt1 The altitude of the start point.
     * @param lat2 The latitude of the second point.
     * @param lng2 The longitude of the second point.
     * @param alt2 The altitude of the second point.
     * @return The direct distance.
     */
    public static double computeDistance(double lat1,
                                         double lng1,
                                         double alt1,
                                         double lat2,
                                         double lng2,
                                         double alt2) {
        // Altitudes are passed on but toECEF ignores them, so this is the chord between two
        // surface points.
        ECEFPoint ecef1 = ECEFPoint.toECEF(lat1, lng1, alt1);
        ECEFPoint ecef2 = ECEFPoint.toECEF(lat2, lng2, alt2);
        return getDistance(ecef1.toArray(), ecef2.toArray());
    }
    
    /**
     * Gets a coordinate point on a linear segment that is a percentage of
     * the distance along it.
     * 
     * @param a The start of the line segment.
     * @param b The end of the line segment.
     * @param percentage The percentage distance (between 0 and 1) along the line.
     * @return The coordinate representing the point at a percentage along the segment.
     */
    public static double[] computePtOnSegment(double[] a, double[] b, double percentage) {
        // Returns null when the lengths differ. The percentage is not clamped, so values outside
        // 0..1 extrapolate beyond a or b. For example, a = (0,0,0), b = (10,20,0) and 0.25 give
        // (2.5,5,0).
        if (a.length == b.length) {
            int len = a.length;
            double[] result = new double[len];
            double delta;
            for (int i = 0; i < len; i++) {
                delta = b[i] - a[i];
                result[i] = a[i] + delta * percentage;
            }
            return result;
        }
        return null;
    }
    
    /**
     * Verifies if a point is close to the segment of two other comparison points within
     * the given distance.
     * 
     * @param marker  The marker to compare.
     * @param beginCmp One of the comparison points.
     * @param endCmp The other comparison point.
     * @param distance The maximum distance of perpendicularity to the line segment in meters.
     * @return The interpolated data point on the segment if it is close enough to the marker. Otherwise returns null.
     */
    public static Data isInRangeOfLineSegment(SplitMarker marker, Data beginCmp, Data endCmp,
            double distance) {
        ECEFPoint beginXYZ = ECEFPoint.toECEF(beginCmp.getLocation(), beginCmp.getAltitude());
        ECEFPoint endXYZ = ECEFPoint.toECEF(endCmp.getLocation(), endCmp.getAltitude());
        // The altitude given for the marker has no effect, since toECEF ignores it.
        ECEFPoint markerXYZ = ECEFPoint.toECEF(marker.getLocation(), endCmp.getAltitude());
        
        // create and fill data array for single segment
        double[][] segmentXYZs = new double[3][2];
        segmentXYZs[0][0] = beginXYZ.getX();
        segmentXYZs[0][1] = endXYZ.getX();
        segmentXYZs[1][0] = beginXYZ.getY();
        segmentXYZs[1][1] = endXYZ.getY();
        segmentXYZs[2][0] = beginXYZ.getZ();
        segmentXYZs[2][1] = endXYZ.getZ();
        
        double result[] = getDistSegWt(segmentXYZs, markerXYZ.getX(), markerXYZ.getY(), markerXYZ.getZ());
        final double distToMarker = result[0];
        final double relativePosition = result[2];
        
        // Because a marker will always be 0% or 100% along the segment if it goes 
        // outside of the segment boundaries, we can simply compare the percentage value
        // to check whether it is a real marker.
        
        Data matchingPoint = null;
        // A projection landing precisely on an end point also gives exactly 0 or 1, so such
        // markers are rejected as well.
        if (relativePosition != 1 && relativePosition != 0 && distToMarker < distance) {
            double[] matchPoint = computePtOnSegment(beginXYZ.toArray(), endXYZ.toArray(), relativePosition);
            matchingPoint = calculateMidPointData(
                    new ECEFPoint(matchPoint[0], matchPoint[1], matchPoint[2]),
                    beginCmp, endCmp);
        }
        return matchingPoint;
        
    }
    
    /**
     * Verifies if a point is close to a segment of the curve within the given
     * distance. If it is, it returns the data point interpolated on the nearest
     * segment of the curve.
     * 
     * @param marker  The marker to compare.
     * @param comp    The array of comparison points
     * @param distance The maximum distance of perpendicularity to the line segment in meters.
     * @return The interpolated data point if it is close enough to the marker. Otherwise returns null.
     */
    public static Data isInRangeOfCurve(SplitMarker marker, ArrayList<Data> comp, double distance) {
        // comp must hold at least one point, or get(0) throws IndexOutOfBoundsException.
        ECEFPoint markerXYZ = ECEFPoint.toECEF(marker.getLocation(), comp.get(0).getAltitude());
        double[][] segmentXYZs = new double[3][comp.size()];
        for (int i = 0; i < comp.size(); i++) {
            ECEFPoint beginXYZ = ECEFPoint.toECEF(comp.get(i).getLocation(), comp.get(i).getAltitude());
            segmentXYZs[0][i] = beginXYZ.getX();
            segmentXYZs[1][i] = beginXYZ.getY();
            segmentXYZs[2][i] = beginXYZ.getZ();
        }
        double result[] = getDistSegWt(segmentXYZs, markerXYZ.getX(), markerXYZ.getY(), markerXYZ.getZ());
        final double distToMarker = result[0];
        final double relativePosition = result[2];
        
        // Because a marker will always be 0% or 100% along the segment if it goes 
        // outside of the segment boundaries, we can simply compare the percentage value
        // to check whether it is a real marker.
        
        Data matchingPoint = null;
        if (relativePosition != 1 && relativePosition != 0 && distToMarker < distance) {
            // Generate projected point along segement.
            int indexCurrentPt=(int)result[1];
            double[] point1 = {
                segmentXYZs[0][indexCurrentPt],
                segmentXYZs[1][indexCurrentPt],
                segmentXYZs[2][indexCurrentPt]
            };
            double[] point2 = {
                    segmentXYZs[0][indexCurrentPt + 1],
                    segmentXYZs[1][indexCurrentPt + 1],
                    segmentXYZs[2][indexCurrentPt + 1]
                };
            double[] matchPoint = computePtOnSegment(point1, point2, relativePosition);
            
            // Calculate the data point along the nearest line segement.
            matchingPoint = calculateMidPointData(
                    new ECEFPoint(matchPoint[0], matchPoint[1], matchPoint[2]),
                    comp.get(indexCurrentPt), comp.get(indexCurrentPt + 1));
        }
        return matchingPoint;
    }
    
    /**
     * Verifies if a point is close to a segment of the curve within the given
     * distance. If it is, it returns the data point interpolated on the nearest
     * segment of the curve.
     * 
     * Similar to above, but with GeoPoint
     * 
     * @param marker  The marker to compare.
     * @param comp    The array of comparison points
     * @param distance The maximum distance of perpendicularity to the line segment in meters.
     * @return The interpolated data point if it is close enough to the marker. Otherwise returns null.
     */
    public static Data isInRangeOfCurve(GeoPoint marker, ArrayList<Data> comp, double distance) {
        // comp must hold at least one point, or get(0) throws IndexOutOfBoundsException.
        ECEFPoint markerXYZ = ECEFPoint.toECEF(marker, comp.get(0).getAltitude());
        double[][] segmentXYZs = new double[3][comp.size()];
        for (int i = 0; i < comp.size(); i++) {
            ECEFPoint beginXYZ = ECEFPoint.toECEF(comp.get(i).getLocation(), comp.get(i).getAltitude());
            segmentXYZs[0][i] = beginXYZ.getX();
            segmentXYZs[1][i] = beginXYZ.getY();
            segmentXYZs[2][i] = beginXYZ.getZ();
        }
        double result[] = getDistSegWt(segmentXYZs, markerXYZ.getX(), markerXYZ.getY(), markerXYZ.getZ());
        final double distToMarker = result[0];
        final double relativePosition = result[2];
        
        // Because a marker will always be 0% or 100% along the segment if it goes 
        // outside of the segment boundaries, we can simply compare the percentage value
        // to check whether it is a real marker.
        
        Data matchingPoint = null;
        if (relativePosition != 1 && relativePosition != 0 && distToMarker < distance) {
            int indexCurrentPt=(int)result[1];
            double[] point1 = {
                segmentXYZs[0][indexCurrentPt],
                segmentXYZs[1][indexCurrentPt],
                segmentXYZs[2][indexCurrentPt]
            };
            double[] point2 = {
                    segmentXYZs[0][indexCurrentPt + 1],
                    segmentXYZs[1][indexCurrentPt + 1],
                    segmentXYZs[2][indexCurrentPt + 1]
                };
            double[] matchPoint = computePtOnSegment(point1, point2, relativePosition);
            // The split ID set below is the index in comp of the nearest segment's end point.
            matchingPoint = calculateMidPointData(
                    new ECEFPoint(matchPoint[0], matchPoint[1], matchPoint[2]),
                    comp.get(indexCurrentPt), comp.get(indexCurrentPt + 1));
            // set the split ID to the ending point.
            matchingPoint.setSplitId(indexCurrentPt + 1);
        }
        return matchingPoint;
    }

    /**
     * Time is interpolated linearly by the midpoint's chord distance from start. For example,
     * start at 1000, end at 3000 and a midpoint a quarter of the way give partialTime 500 and
     * midpointTime 1500.
     */
    private static Data calculateMidPointData(ECEFPoint midpoint, Data start, Data end) {
       double totalDist = getDistance(
               ECEFPoint.toECEF(start.getLocation(), start.getAltitude()).toArray(), 
               ECEFPoint.toECEF(end.getLocation(), end.getAltitude()).toArray());
       double partialDist = getDistance(
               ECEFPoint.toECEF(start.getLocation(), start.getAltitude()).toArray(), 
               midpoint.toArray());

       // The speed and acceleration below divide times by 1000.0 to get seconds, so times are
       // taken as milliseconds.
       long totalTime = end.getTime() - start.getTime();

       // If start and end share a location, totalDist is 0 and percentage is NaN. The long cast
       // then turns partialTime into 0.
       double percentage = partialDist / totalDist;

       long partialTime = (long)(percentage*totalTime);
       long midpointTime = start.getTime() + partialTime;

       // Interpolate speed.
       float speed = (float)(partialDist/(partialTime/1000.0));
       // A partialTime of 0 makes the speed NaN or infinite, so the end speed is used instead.
       if (Float.isNaN(speed) || Float.isInfinite(speed)) {
          speed = end.getSpeed();
       } else if (!isInRange(start.getSpeed(), end.getSpeed(), speed)) {
          // In some cases speed, is calculated larger or smaller than the 
          // values on both sides of such an obscene curve,
          // create midValue.
          float midValue = Math.abs(start.getSpeed() - end.getSpeed()) / 2f;
          // A speed outside the span of the two end speeds becomes their average; for example, 10
          // and 20 give 15. isInRange is false for equal ends, so equal end speeds always yield
          // that shared speed.
          if (start.getSpeed() < end.getSpeed()) {
             speed = start.getSpeed() + midValue;
          } else {
             speed = end.getSpeed() + midValue;
          }
       }

       // Altitude, bearing and lap ID are copied from end rather than interpolated.
       double altitude = end.getAltitude();

       // Interpolate accel.
       float accel = (float)((speed-start.getSpeed())/(partialTime/1000.0));
       // Acceleration is the change from the start speed over partialTime in seconds. It gets the
       // same fallback and clamping as speed.
       if (Float.isNaN(accel) || Float.isInfinite(accel)) {
          accel = end.getAccel();
       } else if (!isInRange(start.getAccel(), end.getAccel(), accel)) {
          // In some cases accel, is calculated larger or smaller than the
          // values on both sides of such an obscene curve,
          // create midValue.
          float midValue = Math.abs(start.getAccel() - end.getAccel()) / 2f;
          if (start.getAccel() < end.getAccel()) {
             accel = start.getAccel() + midValue;
          } else {
             accel = end.getAccel() + midValue;
          }
       }

       // Interpolate lateral accel.
       float midValue = Math.abs(start.getLateralAccel() - end.getLateralAccel()) / 2f;
       //create midValue.
       float latAccel = end.getLateralAccel() + midValue; // assume value at end.
       // Lateral acceleration is always the average of both ends; for example, 2 and 6 give 4.
       if (start.getLateralAccel() < end.getLateralAccel()) {
          latAccel = start.getLateralAccel() + midValue;
       }

       float bearing = end.getBearing();
       long lapId = end.getLapId();
       GeoPoint midpointGeo = ECEFPoint.toGeoPoint(midpoint);

       // Coordinates return to degrees through the truncated E6 GeoPoint, so they carry at most
       // six decimals.
       return new Data(lapId, altitude, bearing, midpointGeo.getLatitudeE6()/1E6, midpointGeo.getLongitudeE6()/1E6,
                         speed, accel, latAccel, -1, midpointTime);
    }

    /**
     * True only when value lies within the inclusive span of start and end, in either order. Equal
     * start and end always give false.
     */
    private static boolean isInRange(float start, float end, float value) {
    	if (start < end) {
    		return value >= start && value <= end;
    	} else if (start > end) {
    		return value <= start && value >= end;
    	}

    	return false;
    }
}
