package net.evledex.ultinavi.datamodels;

/** A rectangle in lon (x) and lat (y); top and bottom may come in either order. */
public class Rect2Ddouble {
	public double left, top, right, bottom;

	public boolean containsPoint(stMapPoint p) {
		return p.x >= Math.min(left, right) && p.x <= Math.max(left, right)
				&& p.y >= Math.min(top, bottom) && p.y <= Math.max(top, bottom);
	}
}
