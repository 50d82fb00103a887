/*
 * Mutable pair of x and y coordinates; the no-argument form starts at the origin.
 */
package net.evledex.ultinavi.controls;

public class ChartPoint {

	public double x;
	public double y;
	
	public ChartPoint() {
		this.x = 0.0;
		this.y = 0.0;
	}
	
	public ChartPoint(final double pX, final double pY) {
		this.x = pX;
		this.y = pY;
	}
}
