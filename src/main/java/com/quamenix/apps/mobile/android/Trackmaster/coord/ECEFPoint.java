/*
 * Holds earth-centred Cartesian coordinates in metres and converts between them and
 * latitude/longitude on an ellipsoid with semi-axes a and b. toECEF turns degrees, or a GeoPoint's
 * microdegrees, into x, y, z on the ellipsoid surface. toGeoPoint maps such a point back with a
 * single correction step rather than an iteration.
 */
package com.quamenix.apps.mobile.android.Trackmaster.coord;

import com.google.android.maps.GeoPoint;

/**
 * Represents a coordinate point in ECEF.
 */
public class ECEFPoint {
    
    /**
     * Fields are public and mutable, so callers can read them directly or through the getters.
     */
    public double x;
    public double y;
    public double z;
    
    public ECEFPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }
    
    public String toString() { return "ECEFPoint: x="+x+" y="+y+" z="+z; }
    
    /**
     * GeoPoint stores integer microdegrees, so 45500000 becomes 45.5 degrees before conversion.
     */
    public static ECEFPoint toECEF(GeoPoint point, double altitude) {
        // convert e6 to doubles and pass to toECEF
        return toECEF(point.getLatitudeE6()/1E6, point.getLongitudeE6()/1E6, altitude);
    }
    
    public static ECEFPoint toECEF(double latitude, double longitude,
            double altitude) {
      
        final double a = 6378137.0;
        final double b = 6356752.3142;
        final double a2 = a*a;
        final double b2 = b*b;
        // e2 is the squared first eccentricity, derived from the two semi-axes.
        final double e2 = (a2-b2)/a2;
        
        double lon = Math.toRadians(longitude);
        double lat = Math.toRadians(latitude);
        // the altitude is not used; points are placed on the ellipsoid surface
        double alt = 0.0;

        double cosLat = Math.cos(lat);
        double sinLat = Math.sin(lat);

        // N is the prime-vertical radius; at the equator sinLat is 0, so N equals a, and latitude
        // 0 with longitude 0 gives x = a, y = 0, z = 0.
        double N = a/Math.sqrt(1-e2*sinLat*sinLat);

        double x = (N+alt)*cosLat*Math.cos(lon);
        double y = (N+alt)*cosLat*Math.sin(lon);
        double z = (((1-e2)*N)+alt)*sinLat;
      
        return new ECEFPoint(x, y, z);
    }
    
    /**
     * Converts an ECEF point to a GeoPoint. Inverse of toECEF.
     * 
     * @param xyz The ECEF point.
     * @return The GeoPoint.
     */
    public static GeoPoint toGeoPoint(ECEFPoint xyz) {
        final double a = 6378137.0;
        final double b = 6356752.3142;
        final double a2 = a*a;
        final double b2 = b*b;
        final double e2 = (a2-b2)/a2;
        final double ep2 = (a2-b2)/b2;
        final double ADC = 1.0026;
        // inputs
        double x = xyz.x;
        double y = xyz.y;
        double z = xyz.z;
        // calculations:
        double Rr2 = x*x+y*y;
        double W = Math.sqrt(Rr2);
        double S0 = Math.sqrt((ADC*z)*(ADC*z)+Rr2);
        // sinB0 and cosB0 form an initial latitude estimate that T1 and sum refine once.
        double sinB0 = ADC*z/S0;
        double cosB0 = W/S0;
        double T1 = z+b*ep2*sinB0*sinB0*sinB0;
        double sum = W-a*e2*cosB0*cosB0*cosB0;
        double S1 = Math.sqrt(T1*T1+sum*sum);
        double sinB1 = T1/S1;
        double cosB1 = sum/S1;
        // atan2 keeps the longitude quadrant, giving -180 to 180 degrees.
        double longitude = Math.toDegrees(Math.atan2(y,x));
        double latitude = Math.toDegrees(Math.atan(sinB1/cosB1));
        // The int cast truncates toward zero, so 45.1234567 degrees becomes 45123456; at the
        // origin the ratios are NaN and the cast yields 0.
        return new GeoPoint((int)(latitude*1E6), (int)(longitude*1E6));
    }
    
    /**
     * 
     * @return [x y z]
     */
    public double[] toArray() {
        double[] array = {this.x, this.y, this.z};
        return array;
    }
}
