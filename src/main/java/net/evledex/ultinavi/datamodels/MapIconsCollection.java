/*
 * Keeps a list of map icons that share one context, frame and image resource, and places a
 * "Current Location" icon at index 0 when the list is created and after each clear. Pins are added
 * through dedicated methods, their views are detached when they are removed, and menu actions from
 * each icon are sent on to an optional delegate. When the delegate accepts a route or way-point
 * action, the pin is removed. The distance, time and edge totals are sums over each icon's route
 * segment.
 */
package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MapIconsCollection extends ArrayList<MapIcon> {
	
	private static final long serialVersionUID = -4685244792807403440L;
	private Context 			mContext;
	private FrameLayout			mFrameIcons;
	private int 				mImageResource;
	/**
	 * When true, each icon's menu offers only a remove entry.
	 */
	public Boolean 				isWayPoints;
	/**
	 * With no delegate, actions do nothing and every pin counts as removable.
	 */
	public MapIconsCollectionListener delegate;

	public MapIconsCollection(Context contx, FrameLayout fr, int imgres) 
	{
		this.isWayPoints = false;
        this.delegate = null;
		
        mContext = contx;
		mFrameIcons = fr;
		mImageResource = imgres;
		
		this.addCurrentLocation(0);
	}
	
	public void setFrameIcons(FrameLayout fr)
	{
		mFrameIcons = fr;
		
		for (MapIcon el : this) {
            el.setFrameLabels(fr);
        }
	}

    /**
     * Detaches every view before emptying the list, then puts back a current-location icon, and
     * only after that notifies the delegate, so the listener sees a list holding just that icon.
     */
    @Override
    public void clear() {
        for (MapIcon el : this) {
            el.removeFromView();  
        }
        super.clear();
        this.addCurrentLocation(0);
        this.OnListCleared();
    }
    
    /**
     * Detaches the removed icon's view but, unlike remove(Object), does not notify the delegate;
     * an index out of range throws before any view is touched.
     */
    @Override
    public MapIcon remove(int index)
    {
        MapIcon fres = super.remove(index);
        fres.removeFromView();
        return fres;
    }
    
    /**
     * The argument is cast to MapIcon, so any other type throws; the delegate is notified even
     * when the icon was not in the list.
     */
    @Override
    public boolean remove(Object pinspot)
    {
        ((MapIcon)pinspot).removeFromView();
        
        boolean fres = super.remove(pinspot);
        
        this.OnPinRemoved((MapIcon)pinspot);
        
        return fres;
    }
    
    /**
     * Puts the new pin at index 0 and replaces a current-location icon found there, so [Current,
     * A] becomes [Start, A]; this removal goes through remove(int), which sends no removal notice.
     */
    public MapIcon addStartPin(float x, float y, CharSequence descr, int closestNode_nodeID, int closestNode_edgeID)
    {
        if (this.size() > 0) {
            if (this.get(0).isCurrentLocation) {
                this.remove(0);
            } 
        }
        
        // The icon is created at world (0,0); setMapPosition then computes its real world position
        // and queues it to become visible.
        MapIcon mi = new MapIcon(mContext, mFrameIcons, mImageResource, 0.0f, 0.0f, closestNode_nodeID, closestNode_edgeID);
        mi.setMapPosition(x, y);
        mi.alignVertical = 1;
        
        if (descr == null) descr = "(anonymous road)";
        mi.name = descr;
        mi.collection = this;
        this.add(0, mi);
        
        return mi;
    }
    
    public MapIcon addPin(float x, float y, CharSequence descr, int closestNode_nodeID, int closestNode_edgeID)
    {
        MapIcon mi = new MapIcon(mContext, mFrameIcons, mImageResource, 0.0f, 0.0f, closestNode_nodeID, closestNode_edgeID);
        mi.setMapPosition(x, y);
        mi.alignVertical = 1;
        
        if (descr == null) descr = "(anonymous road)";
        
        mi.name = descr;
        mi.collection = this;
        this.add(mi);
        return mi;
    }
    
    /**
     * Example: an empty list gets a current-location icon at index 0; [Current, A] gets one
     * appended, giving [Current, A, Current]; [Current] is left as it is because its first and
     * last element are the same icon.
     */
    public void addCurrentLocationAtStartOrThenAtEndIfPossible()
    {
        Boolean addAtStart = true;
        Boolean addAtEnd = false;
        int elcount = this.size();
        
        if (elcount > 0)
        {
            addAtStart = !this.get(0).isCurrentLocation;
            if (!addAtStart) {
                addAtEnd = !this.get(elcount - 1).isCurrentLocation;
            }
        }
        if (addAtStart)
            this.addCurrentLocation(0);
        else if (addAtEnd)
            this.addCurrentLocation(elcount);
    }
    
    /**
     * Adds a current-location icon at the end unless the last element already is one; an empty
     * list gets one.
     */
    public void addCurrentLocationAtEndIfPossible()
    {
        Boolean addAtEnd = true;
        int elcount = this.size();
        
        if (elcount > 0)
        {
            addAtEnd = !this.get(elcount - 1).isCurrentLocation;
        }
        if (addAtEnd) this.addCurrentLocation(elcount);
    }
    
    /**
     * The icon has no road node (-1) and no queued validity, so it stays invisible until its
     * validity is set from outside.
     */
    public MapIcon addCurrentLocation(int index)
    {
        MapIcon mi = new MapIcon(mContext, mFrameIcons, mImageResource, 0.0f, 0.0f, -1, -1);
        mi.isCurrentLocation = true;
        mi.alignVertical = 1;
        String name = new String("Current Location");
        mi.name = name;
        mi.collection = this;
        this.add(index, mi);
        return mi;
    }
	
	public void update(float maprotation) {
		for (int i=0; i<this.size(); i++) {
            MapIcon el = this.get(i);
            el.update(maprotation);
        }
	}
	
	public void recalculateWorldPosition()
    {
        for (int i=0; i<this.size(); i++) {
            MapIcon el = this.get(i);
            el.recalculateWorldPosition();
        }
    }
	
    public Boolean hasCurrentLocation()
    {
        for (MapIcon el : this) {
            if (el.isCurrentLocation) return true;
        }
        return false;
    }
    
    /**
     * Counts segment edges of every icon, including index 0, unlike the distance and time totals
     * below.
     */
    public int getTotalNumOfEdges() 
    {
        int numofedges = 0;
        for (int i=0; i<this.size(); i++) {
            MapIcon mi = this.get(i);
            
            numofedges += mi.routeSegment.count();
        }
        
        return numofedges;
    }
    
    public boolean hasRouteInfo() {
        return (this.getTotalNumOfEdges() > 0);
    }
    
    /**
     * Starts at index 1, so the route segment of the first icon is not added.
     */
    public double getTotalDistance()
    {
        double dist = 0.0f;
        for (int i=1; i<this.size(); i++) {
            MapIcon mi = this.get(i);
            dist += mi.routeSegment.totalDistance;
        }
        return dist;
    }
    
    public double getTotalTime()
    {
        double time = 0.0f;
        for (int i=1; i<this.size(); i++) {
            MapIcon mi = this.get(i);
            time += mi.routeSegment.totalEstimatedTime;
        }
        return time;
    }
    
    /**
     * Removes the pin when the delegate returns true; that removal goes through remove(Object),
     * which also sends OnPinRemoved.
     */
    public void OnRouteToHere(MapIcon pin)
    {
        if (delegate != null) {
            if (delegate.OnMapIconsCollectionRouteToHere(this, pin)) {
                remove(pin);
            }
        }
    }
    
    public void OnRouteFromHere(MapIcon pin)
    {
        if (delegate != null) {
            if (delegate.OnMapIconsCollectionRouteFromHere(this, pin)) {
                remove(pin);
            }
        }
    }
    
    public void OnAddPinToWayPointsList(MapIcon pin)
    {
        if (delegate != null) {
            if (delegate.OnMapIconsCollectionAddPinToWayPointsList(this, pin)) {
                remove(pin);
            }
        }
    }
    
    /**
     * Favourites, data and share actions ignore any result and never remove the pin.
     */
    public void OnAddPinToFavourites(MapIcon pin)
    {
        if (delegate != null) {
            delegate.OnMapIconsCollectionAddPinToFavourites(this, pin);
        }
    }
    
    public void OnAddPinToEvledexData(MapIcon pin)
    {
        if (delegate != null) {
            delegate.OnMapIconsCollectionAddPinToEvledexData(this, pin);
        }
    }
    
    public void OnSharePinSocial(MapIcon pin)
    {
        if (delegate != null) {
            delegate.OnMapIconsCollectionSharePinSocial(this, pin);
        }
    }
    
    /**
     * Without a delegate, every pin may be removed.
     */
    public boolean OnPinCanBeRemoved(MapIcon pin)
    {
        if (delegate != null) { 
            return delegate.OnMapIconsCollectionPinCanBeRemoved(this, pin);
        }
        return true;
    }
    
    public void OnPinRemoved(MapIcon pin)
    {
        if (delegate != null) { 
            delegate.OnMapIconsCollectionPinRemoved(this, pin);
        }        
    }
    
    public void OnListCleared()
    {
        if (delegate != null) { 
            delegate.OnMapIconsCollectionListCleared(this);
        }        
    }
}
