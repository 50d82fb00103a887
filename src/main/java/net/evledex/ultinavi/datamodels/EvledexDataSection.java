/*
 * Represents a top-level section: a multilingual title and its categories list, which points back
 * to the section. fromXmlElement builds one from a section element and turns every groups/group
 * child into a category.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvledexDataSection {
	
	public EvledexDataSectionsCollection	parentSections = null;
	public MultiLingualStrings 			name;
	public EvledexDataCategoriesCollection categories;
	
	
	public EvledexDataSection() {
		reset();
	}

	/**
	 * Sets the same fields as reset, but with the given name.
	 */
	public EvledexDataSection(String aName) {
		this.name 		= new MultiLingualStrings(aName);
		this.categories = new EvledexDataCategoriesCollection();
		
		this.categories.parentSection = this;
	}
	

	public void reset() {
		name 		= new MultiLingualStrings(""); 
		categories	= new EvledexDataCategoriesCollection();
		categories.parentSection = this;
	}
	
	public static EvledexDataSection fromXmlElement(Element el) {
		// A null element gives null, and the caller skips it.
		if (el==null) return null;
		
		EvledexDataSection 	sec = new EvledexDataSection();
		EvledexDataCategory 	cat;
		
		sec.name.fromXmlElement(el, "title");
		
		// Process categories
		NodeList xmlCategories = XmlUtils.getElementsInPath(el, "groups", "group");
		// Category order follows document order; each kept category gets its back-reference before
		// it is appended.
		for (int j = 0, count = xmlCategories.getLength(); j < count; j++) {
			cat = EvledexDataCategory.fromXmlElement((Element)xmlCategories.item(j));
			if (cat!=null) {
				cat.parentCategories = sec.categories;
				sec.categories.add(cat);
			}
		}		
		
		return sec;
	}

}
