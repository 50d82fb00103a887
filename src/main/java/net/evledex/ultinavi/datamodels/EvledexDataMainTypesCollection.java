/*
 * Holds the main types of one category, points back to that category, and adds bounds-checked
 * index access and a factory add.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class EvledexDataMainTypesCollection  extends ArrayList<EvledexDataMainType> {
	private static final long serialVersionUID = 2761017425434186117L;

	
	public EvledexDataCategory	parentCategory 				= null;

	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public EvledexDataMainType itemAt(int theIndex) {
		if ((theIndex<0) || (theIndex >= this.size())) {
			return null;
		}
		return this.get(theIndex);
	}	

	/**
	 * Creates the main type, sets its back-reference to this list, then appends and returns it.
	 */
	public EvledexDataMainType add(int aID, String aName, int aImageResourceID, boolean aHasSide, boolean aHasText) {
		EvledexDataMainType	obj;

		obj = new EvledexDataMainType(aID, aName, aImageResourceID, aHasSide, aHasText);
		obj.parentMainTypes = this;
		
		this.add(obj);
		
		return obj;
	}	

	
}
