/*
 * Holds the sub types of one main type, points back to that main type, and adds bounds-checked
 * index access and a factory add.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class EvledexDataSubTypesCollection extends ArrayList<EvledexDataSubType> {
	private static final long serialVersionUID = -3198709319878371694L;

	
	public EvledexDataMainType		parentMainType 				= null;

	
	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public EvledexDataSubType itemAt(int theIndex) {
		if ((theIndex<0) || (theIndex >= this.size())) {
			return null;
		}
		return this.get(theIndex);
	}	
	
	/**
	 * Creates the sub type, links it back to this list, then appends and returns it.
	 */
	public EvledexDataSubType add(int aID, String aName, int aImageResourceID, boolean aHasSide, boolean aHasText) {
		EvledexDataSubType	obj;

		obj = new EvledexDataSubType(aID, aName, aImageResourceID, aHasSide, aHasText);
		obj.parentSubTypes = this;
		
		this.add(obj);
		
		return obj;
	}		
	
}
