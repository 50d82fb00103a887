/*
 * Holds one routing edge: its from and to node ids, way id, weight, and byte-sized flags and
 * class; the no-argument constructor sets every field to zero.
 */
package net.evledex.ultinavi.datamodels;

public class JRoutingEdge {
	public JRoutingEdge() {
		NodeFrom = 0;
		NodeTo = 0;
		wayID = 0;
		Weight = 0;
		flags = 0;
		routingClass = 0;
	};
  
  public JRoutingEdge(int theNodeFrom, int theNodeTo, int theWayID, int theWeight, byte theFlags, byte theClass) {
	  NodeFrom = theNodeFrom;
	  NodeTo = theNodeTo;
	  wayID = theWayID;
	  Weight = theWeight;
	  flags = theFlags;
	  routingClass = theClass;
  }

	public int NodeFrom;
	public int NodeTo;
	public int wayID;
	public int Weight;
	public byte flags;
	public byte routingClass;

} // end class
