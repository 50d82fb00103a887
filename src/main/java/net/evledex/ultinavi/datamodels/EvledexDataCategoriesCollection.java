/*
 * Holds the categories of one section, points back to that section, and adds index and category-ID
 * lookups that return null instead of throwing.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

public class EvledexDataCategoriesCollection  extends ArrayList<EvledexDataCategory> {
	private static final long 	serialVersionUID 			= 7360198421826920208L;

	
	public EvledexDataSection	parentSection 				= null;
	
	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	/**
	 * Any index outside 0..count()-1 gives null, e.g. itemAt(-1) or itemAt(count()).
	 */
	public EvledexDataCategory itemAt(int theIndex) {
		if ((theIndex<0) || (theIndex >= count())) {
			return null;
		}
		return this.get(theIndex);
	}
	
	public EvledexDataCategory itemWithCategoryCode(int aCategoryID) {
		for (EvledexDataCategory	category : this) {
			
			if (category.cateogryID == aCategoryID) {
				return category;
			}
		}
		return null;
	}
	

	/**
	 * Builds the category and links it back to this list before appending, so callers get a fully
	 * wired child.
	 */
	public EvledexDataCategory add(int aID, String aName, int aImageResourceID) {
		EvledexDataCategory	obj;

		obj = new EvledexDataCategory(aID, aName, aImageResourceID);
		obj.parentCategories = this;
		
		this.add(obj);
		
		return obj;
	}	
	
}
