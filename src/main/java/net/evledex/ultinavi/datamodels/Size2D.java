/*
 * A float width and height that nothing checks for sign.
 */
package net.evledex.ultinavi.datamodels;

public class Size2D {
	public float Width;
	public float Height;
}
