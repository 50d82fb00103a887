/*
 * Root of the section → category → main type → sub type tree, loaded from XML text or an asset
 * file. loadFromXmlString parses the text, finds the sections root and hands it to
 * loadFromXmlElement, which builds each section through EvledexDataSection.fromXmlElement. The
 * lookups walk the whole tree depth-first and return the first match.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvledexDataSectionsCollection extends ArrayList<EvledexDataSection> {
	private static final long serialVersionUID = -952573593512976815L;

	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public EvledexDataSection itemAt(int theIndex) {
		if ((theIndex<0) || (theIndex >= this.size())) {
			return null;
		}
		return this.get(theIndex);
	}
	
	
	/**
	 * Searches sections in order and categories within each, so a duplicate category ID resolves
	 * to the first one met.
	 */
	public EvledexDataCategory itemWithCategoryID(int aCategoryID) {
		for (EvledexDataSection	section : this) {
			for (EvledexDataCategory	category : section.categories) {
				
				if (category.cateogryID == aCategoryID) {
					return category;
				}
			}
		}
		return null;
	}
	
	/**
	 * Scans all three levels; a main type ID is matched across every category, not only within
	 * one.
	 */
	public EvledexDataMainType mainTypeWithID(int aMainID) {
		for (EvledexDataSection	section : this) {
			for (EvledexDataCategory	category : section.categories) {
				for (EvledexDataMainType	mainType : category.mainTypes) {
				
					if (mainType.itemID == aMainID) {
						return mainType;
					}
				}
			}
		}
		return null;
		
	}

	public EvledexDataSection add(String aName) {
		EvledexDataSection	obj;

		obj = new EvledexDataSection(aName);
		obj.parentSections = this;
		
		this.add(obj);
		
		return obj;
	}	
	
	
	//
	// Reading from an XML string
	//
	
	public Boolean loadFromXmlString(String inputXmlData) {
		// Returns false when the input is null, the text does not parse, or no sections element is
		// found.
		if (inputXmlData==null) return false;
		
		Document dom = XmlUtils.getDomElement(inputXmlData);
		if (dom==null) return false;

		Element rootEl = XmlUtils.getFirstElement(dom, "sections");
		if (rootEl==null) return false;

		return loadFromXmlElement(rootEl);
	}
	
	public Boolean loadFromXmlElement(Element rootEl) {
		EvledexDataSection newSec;
		
		// getElementsByTagName matches every descendant section element, nested ones included, in
		// document order.
		NodeList sections = rootEl.getElementsByTagName("section");
		for (int i = 0, count = sections.getLength(); i < count; i++) {
			Element elem = (Element) sections.item(i);
			// The list is not cleared first, so loading into the same collection twice appends a
			// second copy.
			newSec = EvledexDataSection.fromXmlElement(elem);
			if (newSec!=null) {
				newSec.parentSections = this;
				this.add(newSec);
			}
		}
		
		return true;
	}

	
	
	//
	// Static methods for reading from an external datasource
	//
	
	static public EvledexDataSectionsCollection evledexDataSectionsFromXmlString(String inputXmlData) {
		// Returns null rather than an empty collection when loading fails, so callers must check
		// for null.
		EvledexDataSectionsCollection result = new EvledexDataSectionsCollection();
		if (result.loadFromXmlString(inputXmlData)==false) {
			return null;
		}
		return result;
	}
	
	static public EvledexDataSectionsCollection evledexDataSectionsFromAssetFile(String theFileName) {
		String xmlText = SbUtils.readFromAssets(theFileName);
		return evledexDataSectionsFromXmlString(xmlText);
	}	

	
	
}
