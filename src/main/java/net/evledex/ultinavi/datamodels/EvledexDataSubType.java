/*
 * Represents the leaf level of the tree: an ID, a multilingual name, an icon resource and two
 * flags, with no children. fromXmlElement fills one from a subitem element.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class EvledexDataSubType {

	public EvledexDataSubTypesCollection		parentSubTypes = null;

	public int								itemID;
	public MultiLingualStrings				name;
	public int 								imageResourceID;
	public boolean							hasSide;
	public boolean							hasText;
	
	
	public EvledexDataSubType() {
		reset();
	}
	
	/**
	 * parentSubTypes is left null here; EvledexDataSubTypesCollection.add and
	 * EvledexDataMainType.fromXmlElement set it.
	 */
	public EvledexDataSubType(int aID, String aName, int aImageResourceID, boolean aHasSide, boolean aHasText) {		
		itemID 			= aID;
		name 			= new MultiLingualStrings(aName); 
		imageResourceID = aImageResourceID;
		hasSide 		= aHasSide;
		hasText 		= aHasText;
	}
	

	public void reset() {
		itemID 			= 0;
		name	 		= new MultiLingualStrings(""); 
		imageResourceID = 0;
		hasSide 		= false;
		hasText 		= false; 
	}
	
	/**
	 * Always returns a new object, never null; missing values keep the defaults passed to the
	 * parse calls.
	 */
	public static EvledexDataSubType fromXmlElement(Element el) {
		EvledexDataSubType 	itm = new EvledexDataSubType();
			
		itm.itemID = SbUtils.parseInteger(XmlUtils.getValue(el,"id"), 0);
		itm.name.fromXmlElement(el, "title");
			
		String resName = XmlUtils.getValue(el, "icon");				  
		itm.imageResourceID	= sbNaviApplication.getResourceId(resName, "drawable");
			
		// Both flags go through parseBooleanFromInteger with false as the default.
		itm.hasSide	= SbUtils.parseBooleanFromInteger(XmlUtils.getValue(el, "hasSide"), false);
		itm.hasText	= SbUtils.parseBooleanFromInteger(XmlUtils.getValue(el, "hasText"), false);
		
		return itm;
	}	
	
}
