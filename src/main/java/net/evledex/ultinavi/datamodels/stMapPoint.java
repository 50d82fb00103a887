/*
 * A mutable 2D point with Euclidean distance and tests for lying on a segment. Both segment tests
 * first require the cross product of (point - p1) and (p2 - p1) to be within a tolerance, then
 * require their dot product to lie between 0 and the segment's squared length. BelongsToLine uses
 * the fixed epsilon, while BelongsToLineWithConfidence takes the tolerance as an argument.
 */
package net.evledex.ultinavi.datamodels;

public class stMapPoint {
	
	static final double epsilon = 0.00000001;

	public double x;
	public double y;

	
	public stMapPoint() {
		x = 0.0; y = 0.0;
	}

    public stMapPoint(double px, double py) {
        x = px; y = py;
    }
    
    public stMapPoint(stMapPoint src) {
    	x = src.x; y = src.y;
    }
    
	public void copyFrom(stMapPoint src) {
		x = src.x;
		y = src.y;
	}
	

	public double euclidean(stMapPoint other) {
		double dx = this.x - other.x;
		double dy = this.y - other.y;
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	Boolean BelongsToLine(stMapPoint p1, stMapPoint p2)
	{
		// The cross product is not normalised, so the same tolerance is stricter in effect for
		// longer segments.
		if ( Math.abs(((this.y - p1.y) * (p2.x - p1.x)) - ((this.x - p1.x) * (p2.y - p1.y))) > epsilon ) {
			return false;
		}
		
		// With p1 (0,0), p2 (2,2) and point (1,1): cross 0, dot 4, squared length 8, so true;
		// point (3,3) gives dot 12, which exceeds 8, so false.
		double a = ((this.x - p1.x) * (p2.x - p1.x)) + ((this.y - p1.y) * (p2.y - p1.y));
		if (a < 0.0) {
			return false;
		}

		if (a > (((p2.x - p1.x) * (p2.x - p1.x)) + ((p2.y - p1.y) * (p2.y - p1.y)))) {
			return false;
		}
		
		return true;
	}
	  
	
	public Boolean BelongsToLineWithConfidence(stMapPoint p1, stMapPoint p2, double eps)
	{
		if ( Math.abs(((this.y - p1.y) * (p2.x - p1.x)) - ((this.x - p1.x) * (p2.y - p1.y))) > eps ) {
			return false;
		}
		
		double a = ((this.x - p1.x) * (p2.x - p1.x)) + ((this.y - p1.y) * (p2.y - p1.y));
		if (a < (0.0)) {
			return false;
		}

		if (a > (((p2.x - p1.x) * (p2.x - p1.x)) + ((p2.y - p1.y) * (p2.y - p1.y)))) {
			return false;
		}
		
		return true;
	}
	
	
	public Point2D toPoint2D() {
		// Narrowing to float keeps about seven significant digits.
		return new Point2D((float)x, (float)y);
	}

}
