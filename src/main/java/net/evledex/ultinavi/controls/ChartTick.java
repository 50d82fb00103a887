/*
 * Axis tick record that pairs a value with its pixel position and a major or minor kind.
 */
package net.evledex.ultinavi.controls;

public class ChartTick {
	
	public enum Kind {
	    Major,
	    Minor 
	}

	public Kind kind;
	public double value;
	public ChartPoint point;
	
	public ChartTick(final double val, final double pX, final double pY, Kind pKind) {
		value = val;
		point = new ChartPoint(pX, pY);
		kind = pKind;
	}
}
