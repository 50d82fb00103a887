/*
 * Represents one category: an ID, a multilingual name, a drawable resource ID and its own list of
 * main types, each of which links back to it. fromXmlElement builds a category from a group
 * element by reading its title and icon, then turns every items/item child into a main type.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvledexDataCategory {

	public EvledexDataCategoriesCollection	parentCategories 			= null;
	
	public int 								cateogryID;
	public MultiLingualStrings				name;
	public int 								imageResourceID;
	public EvledexDataMainTypesCollection	mainTypes;

	
	/**
	 * Goes through reset so name and mainTypes are never null and mainTypes already points back to
	 * this category.
	 */
	public EvledexDataCategory() {
		reset();
	}
	
	public EvledexDataCategory(int aID, String aName, int aImageResourceID) {		
		cateogryID 		= aID;
		name 			= new MultiLingualStrings(aName); 
		imageResourceID = aImageResourceID;
		mainTypes 		= new EvledexDataMainTypesCollection();
		
		mainTypes.parentCategory = this;
	}
	

	public void reset() {
		cateogryID 		= 0;
		name 			= new MultiLingualStrings(""); 
		imageResourceID = 0;
		mainTypes 		= new EvledexDataMainTypesCollection();

		mainTypes.parentCategory = this;
	}
	

	
	/**
	 * cateogryID is not read from the element and keeps the 0 set by reset.
	 */
	public static EvledexDataCategory fromXmlElement(Element el) {
		EvledexDataCategory 	sec = new EvledexDataCategory();
		EvledexDataMainType 	itm;
		
		sec.name.fromXmlElement(el, "title");
		
		String resName = XmlUtils.getValue(el, "icon");				  
		sec.imageResourceID = sbNaviApplication.getResourceId(resName, "drawable");
		
		// Process mainTypes
		NodeList xmlMainTypes = XmlUtils.getElementsInPath(el, "items", "item");
		for (int j = 0, count = xmlMainTypes.getLength(); j < count; j++) {
			itm = EvledexDataMainType.fromXmlElement((Element)xmlMainTypes.item(j));
			// Null results are skipped; each kept main type gets its back-reference before it is
			// appended.
			if (itm!=null) {
				itm.parentMainTypes = sec.mainTypes;
				sec.mainTypes.add(itm);
			}
		}		
		
		return sec;
	}
	
}
