package net.evledex.ultinavi.classes;

import net.evledex.ultinavi.datamodels.stMapPoint;

/** A GPS fix matched to a road by the map engine. */
public class RoadMatchResult implements Cloneable {
    public double fixedPointLat;
    public double fixedPointLon;
    public double fixedHeading;
    /** km/h */
    public double currentSpeed;
    /** Greater than 0 when the fix was matched to a road. */
    public int flagFixed = 0;
    /** Negative when the match has no usable node. */
    public int fixType = -1;
    public int isReverse;
    /** The matched edge; its sign tells the direction of travel along it. */
    public int startEdge;
    public int toNode;
    public String label;

    @Override
    public RoadMatchResult clone() {
        try {
            return (RoadMatchResult) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public stMapPoint toStMapPoint() {
        return new stMapPoint(fixedPointLon, fixedPointLat);
    }
}
