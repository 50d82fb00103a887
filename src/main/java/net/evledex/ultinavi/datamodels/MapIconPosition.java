/*
 * Holds a world X/Y pair and a Course angle as floats, and converts X/Y to and from stMapPoint,
 * whose coordinates are doubles.
 */
package net.evledex.ultinavi.datamodels;

public class MapIconPosition	{
	
	public float X = 0.0f; 
	public float Y = 0.0f;
	public float Course = 0.0f;
	
	public MapIconPosition()
	{
		
	}
	
	public MapIconPosition(float x, float y, float course)
	{
		this.X = x;
		this.Y = y;
		this.Course = course;
	}
	
	public stMapPoint toStMapPoint()
	{
		return new stMapPoint((double)this.X, (double)this.Y);
	}
	
	public void fromStMapPoint(stMapPoint mp)
	{		
		// Narrowing to float can drop precision; Course is left unchanged.
		this.X = (float)mp.x;
		this.Y = (float)mp.y;
	}
	
}
