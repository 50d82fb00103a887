/*
 * Maps a latitude/longitude onto a grid of 2^Z by 2^Z cells over the globe and keeps the segments
 * last reported for that cell. toKey names the cell for lookups in a collection, updateSegments
 * replaces its contents and records new IDs, and pointBL/pointTR give its corners.
 */
package net.evledex.sb4r.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.evledex.ultinavi.datamodels.Point2D;

public class TrafficAlertTile {
	public HashMap<Integer, SegmentInfo> Segments = new HashMap<Integer, SegmentInfo>();
	public ArrayList<Integer> IDsAdded = null;

	public int TileX, TileY;
	
	static public int Z    = 17;
	// Number of tiles per axis at zoom Z
	static public int Tow2z = (1 << Z);

	public TrafficAlertTile()
	{
		this.TileX = this.TileY = 0;
	}
	
	public TrafficAlertTile(double latitude, double longitude)
	{
		this.setLocation(latitude, longitude);
	}
	
	public TrafficAlertTile(int tile_x, int tile_y)
	{
		this.TileX = tile_x; this.TileY = tile_y;
	}
	
	public void setLocation(double latitude, double longitude)
	{
		// Both axes are linear in degrees: longitude 0 gives floor(131072 × 180 / 360) = 65536,
		// and each cell spans 360/131072 degrees of longitude and 180/131072 of latitude.
		this.TileX = (int) Math.floor((TrafficAlertTile.Tow2z * (180.0 + longitude))  / 360.0);
		this.TileY = (int) Math.floor((TrafficAlertTile.Tow2z * ( 90.0 + latitude )) / 180.0);
	}
	
	static public String getKey(int tile_x, int tile_y)
	{
		return String.format("%d:%d", tile_x, tile_y);
	}
	
	public String toKey()
	{
		return TrafficAlertTile.getKey(this.TileX, this.TileY);
	}
	
	public void updateSegments(HashMap<Integer,SegmentInfo> newSegments)
	{
		// Both sets are live views, so the differences must be taken before the clear below
		// empties lastKeys.
		Set<Integer> lastKeys = this.Segments.keySet();
		Set<Integer> newKeys  = newSegments.keySet();
		
		HashSet<Integer> idsNoMoreUsed = new HashSet<Integer>(lastKeys);
		idsNoMoreUsed.removeAll(newKeys);

		HashSet<Integer> idsAdded = new HashSet<Integer>(newKeys);
		idsAdded.removeAll(lastKeys);
		
		// When nothing is new, IDsAdded keeps its earlier list, or null.
		if (idsAdded.size() > 0) {
			this.IDsAdded = new ArrayList<Integer>(idsAdded);
		}
		
		this.Segments.clear();
		this.Segments.putAll(newSegments);
	}



	public Point2D pointBL() {
		Point2D p = new Point2D();
		p.X = (float) (((double)this.TileX) * 360.0 / TrafficAlertTile.Tow2z + (-180.0));
		p.Y = (float) (((double)this.TileY) * 180.0 / TrafficAlertTile.Tow2z + (-90.0));
		return p;
	}
	
	public Point2D pointTR() {
		Point2D p = new Point2D();
		p.X = (float) (((double)(this.TileX + 1)) * 360.0 / TrafficAlertTile.Tow2z + (-180.0));
		p.Y = (float) (((double)(this.TileY + 1)) * 180.0 / TrafficAlertTile.Tow2z + (-90.0));
		return p;
	}

}
