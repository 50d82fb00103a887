/*
 * Represents a main type inside a category: an ID, a multilingual name, an icon resource, two
 * flags and a list of sub types that link back to it. fromXmlElement reads these from an item
 * element and turns each subitems/subitem child into a sub type. subTypeWithID then searches that
 * list.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvledexDataMainType {

	public EvledexDataMainTypesCollection	parentMainTypes;
	
	public int								itemID;
	public MultiLingualStrings				name;
	public int 								imageResourceID;
	public boolean							hasSide;
	public boolean							hasText;
	public EvledexDataSubTypesCollection		subTypes;

	
	
	/**
	 * Uses reset so subTypes exists and points back here even before any XML is read.
	 */
	public EvledexDataMainType() {
		reset();
	}
	
	public EvledexDataMainType(int aID, String aName, int aImageResourceID, boolean aHasSide, boolean aHasText) {		
		itemID 			= aID;
		name 			= new MultiLingualStrings(aName); 
		imageResourceID = aImageResourceID;
		hasSide 		= aHasSide;
		hasText			= aHasText;
		subTypes 		= new EvledexDataSubTypesCollection();
		
		subTypes.parentMainType = this;
	}
	

	public void reset() {
		itemID 			= 0;
		name 			= new MultiLingualStrings(""); 
		imageResourceID = 0;
		hasSide 		= false;
		hasText 		= false;
		subTypes 		= new EvledexDataSubTypesCollection();

		subTypes.parentMainType = this;
	}


	
	/**
	 * Linear scan that returns the first sub type with a matching itemID, so with duplicate IDs
	 * the earlier one wins; null if none matches.
	 */
	public EvledexDataSubType subTypeWithID(int aSubID) {
		for (EvledexDataSubType itm : subTypes) {
			if (itm.itemID == aSubID) {
				return itm;
			}
		}
		return null;		
	}

	
	
	public static EvledexDataMainType fromXmlElement(Element el) {
		EvledexDataMainType 		mt = new EvledexDataMainType();
		EvledexDataSubType 		itm;
		
		// Passes 0 as the default to parseInteger for the id value.
		mt.itemID = SbUtils.parseInteger(XmlUtils.getValue(el,"id"), 0);
		mt.name.fromXmlElement(el, "title");
		
		String resName = XmlUtils.getValue(el, "icon");				  
		mt.imageResourceID	= sbNaviApplication.getResourceId(resName, "drawable");
		
		// Both flags go through parseBooleanFromInteger with false as the default.
		mt.hasSide		= SbUtils.parseBooleanFromInteger(XmlUtils.getValue(el, "hasSide"), false);
		mt.hasText		= SbUtils.parseBooleanFromInteger(XmlUtils.getValue(el, "hasText"), false);

		// Process subTypes
		NodeList xmlSubtypes = XmlUtils.getElementsInPath(el, "subitems", "subitem");
		for (int j = 0, count = xmlSubtypes.getLength(); j < count; j++) {
			itm = EvledexDataSubType.fromXmlElement((Element)xmlSubtypes.item(j));
			// Each kept sub type is linked back to this main type's list before it is appended.
			if (itm!=null) {
				itm.parentSubTypes = mt.subTypes;
				mt.subTypes.add(itm);
			}
		}		
		
		return mt;
	}


}
