/*
 * Geometry helpers for map points. Conversions between the stMapPoint forms handled by wgs2mt and
 * mt2wgs are delegated to native code through JNIBridge. Distances are computed in Java: both
 * mapDistance overloads read x/X as longitude and y/Y as latitude, passing them to
 * DegreesToMeters, which converts to radians with DEG2RAD and applies a spherical distance
 * corrected for Earth flattening.
 */
package net.evledex.ultinavi.classes;

import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;

public class SbGeometry {
    private static final double DEG2RAD_COEFF = Math.PI / 180;
    private static final double RAD2DEG_COEFF = 180 / Math.PI;
    
    public static void wgs2mt (stMapPoint ptWGS, stMapPoint ptMT) 
    {
        JNIBridge.wgs2mt(ptWGS, ptMT);
    }

    public static void mt2wgs(stMapPoint ptMT, stMapPoint ptWGS)
    {
        JNIBridge.mt2wgs(ptMT, ptWGS);
    }

    public static double geomVec2Angle (stMapPoint p) 
    {
        // atan2 takes y first and returns radians from -π to π, e.g. x 0, y 1 gives π/2.
        return Math.atan2(p.y, p.x);
    }

    public static double[] dijkstra_SpeedsKMH = {130, 120, 110, 100, 90, 50, 50, 40, 40, 30, 30, 30, 30, 25, 25, 25, 20, 20, 10, 10, 10, 10};
    public static double[] dijkstra_SpeedsMPH = {85, 75, 70, 65, 55, 35, 35, 30, 25, 20, 20, 20, 20, 20, 20, 15, 15, 15, 5, 5, 5, 5};

    // Input lambda1 (longitude1), phi1 (latitude1), lambda2 (longitude2), phi2 (latitude2) - all in degrees
    // Returns distance in meters
    public static double DegreesToMeters (double lambda1, double phi1, double lambda2, double phi2)
    {
        // Identical points return 0 early, because the formula would give Rho 0 and then c would
        // be 0/0.
        double dist = 0.0;
        
        // Trivial case
        if (lambda1 == lambda2 && phi1 == phi2)
            return dist;
        
        // Mean Latitude (in radians)
        double mu = (DEG2RAD(phi1) + DEG2RAD(phi2))/2.0;
        
        // Half delta Latitude (in radians)
        double dPhi = (DEG2RAD(phi1) - DEG2RAD(phi2))/2.0;
        
        // Half delta Longitude (in radians)
        double dLambda = (DEG2RAD(lambda1) - DEG2RAD(lambda2))/2.0;
        
        // Using sine and cosine squared
        
        double sin2Mu = pow(sin(mu),2.0); double cos2Mu  = pow(cos(mu),2.0);
        double sin2Phi = pow(sin(dPhi),2.0); double cos2Phi = pow(cos(dPhi),2.0);
        double sin2Lambd = pow(sin(dLambda),2.0); double cos2Lambd = pow(cos(dLambda),2.0);
        
        double Rho2 = sin2Phi * cos2Lambd + cos2Mu * sin2Lambd;
        double Rho2denom = cos2Phi * cos2Lambd  + sin2Mu * sin2Lambd;
        
        // Rho is half the central angle between the points, in radians; it drives both the
        // spherical distance and the correction factors c1 and c2.
        double Rho = atan(sqrt(Rho2/Rho2denom));
        
        double c = 3.0 * sqrt(Rho2 * Rho2denom) / Rho;
        double c1 = (c - 1) / (2.0 * Rho2denom);
        double c2 = (c + 1) / (2.0 * Rho2);
        double s2 = 0.003352813;              // Earth flattening
        
        // 1.2756274E07 is the Earth's equatorial diameter in meters
        dist = 1.2756274E07 * Rho * ((c1 * sin2Mu * cos2Phi - c2 * cos2Mu * sin2Phi) * s2 + 1);
        
        // Two equator points one degree apart give Rho ≈ 0.0087266; sin²mu and sin²dPhi are both
        // zero there, so the correction vanishes and the result is about 111,319 m.
        return (dist); /* in meters */
    }

    public static double mapDistance (stMapPoint p1, stMapPoint p2)
    {
        return DegreesToMeters(p1.x, p1.y, p2.x, p2.y);
    }

    public static double mapDistance (Point2D p1, Point2D p2)
    {
        return DegreesToMeters(p1.X, p1.Y, p2.X, p2.Y);
    }
    /**
     * Multiplies by the fixed factor π/180, e.g. 180 gives π.
     */
    public static double DEG2RAD (double x)
    {
        return DEG2RAD_COEFF * x;
    }

    public static double RAD2DEG (double x)
    {
        return RAD2DEG_COEFF * x;
    }
}
