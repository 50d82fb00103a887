/*
 * An ArrayList of route points that wraps raw stMapPoint values in JMapPoint objects as they are
 * added, either in order or reversed, at either end.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class JMapPointsCollection extends ArrayList<JMapPoint> {
	
	private static final long serialVersionUID = -761291857541186749L;
	Boolean isClosed = false;
  
	public JMapPointsCollection() {}
	
	/**
	 * Adds the same JMapPoint objects, so a point changed through one collection also changes in
	 * the other.
	 */
	public JMapPointsCollection (JMapPointsCollection points) {
		for(JMapPoint pnt :points){
			this.add(pnt);
		}
	}

	  public JMapPointsCollection( stMapPoint[] points) {
		  super();
		  setPoints(points);
	  }
	  public void empty() {
		  clear();
	  }
	  public int count() {
		  return size();
	  }
	  
	  public JMapPoint itemAt (int i) {
		  return get(i);
	  }

	  JMapPoint addMapPoint(stMapPoint pointp) {
		  JMapPoint pnt = new JMapPoint(pointp);
		  add(pnt);
		  return pnt;
	  }

	  void setPoints(stMapPoint[] points) {
		  empty();
		  for(int i = 0; i<points.length;i++)
			  addMapPoint(points[i]);
	  }
	  
	  /**
	   * Walks backwards while inserting at 0 to keep the given order; adding [a,b] before [x]
	   * gives [a,b,x].
	   */
	  void addPointsAtBeginning(stMapPoint[] points) {
		  for(int i = points.length -1; i>=0;i--)
			  add(0, new JMapPoint(points[i]));
	  }
	  
	  /**
	   * Forward inserts at 0 reverse the order; adding [a,b] before [x] gives [b,a,x].
	   */
	  void addPointsAtBeginningReversed(stMapPoint[] points) {
		  for(int i = 0; i<points.length;i++)
			  add(0, new JMapPoint(points[i]));
	  }
	  
	  void appendPoints(stMapPoint[] points) {
		  for(int i = 0; i<points.length;i++)
			  add(new JMapPoint(points[i]));
	  }
	  
	  void appendPointsReversed(stMapPoint[] points) {
		  for(int i = points.length -1; i>=0;i--)
			  add(new JMapPoint(points[i]));
	  }
	}
