/*
 * Mutable float point with conversion to and from stMapPoint, whose double coordinates are
 * narrowed to float when read in.
 */
package net.evledex.ultinavi.datamodels;

//===============================================================================================
public class Point2D {
    public float X = 0.0f;
    public float Y = 0.0f;

    public Point2D() {
    }

    public Point2D(float aX, float aY) {
        this.X = aX;
        this.Y = aY;
    }

    public stMapPoint toStMapPoint() {
        return new stMapPoint( this.X, this.Y );
    }

    public void fromStMapPoint( stMapPoint aPoint ) {
        this.X = (float)aPoint.x;
        this.Y = (float)aPoint.y;
    }
}
