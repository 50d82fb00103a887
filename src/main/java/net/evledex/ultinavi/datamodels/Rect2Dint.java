/*
 * An int rectangle given as four edges, whose order nothing checks.
 */
package net.evledex.ultinavi.datamodels;

public class Rect2Dint {
	public int left, top, right, bottom;
}
