/*
 * Builds a list of continents from XML. Each "continent" element gives a code and a name, and the
 * country elements under its "countries" child are added to that continent.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AvailableMapsInfoCollection extends ArrayList<AvailableMapContinent> {

	public AvailableMapContinent add(String aCode, String aName) {
		AvailableMapContinent ami = new AvailableMapContinent(aCode, aName);
		this.add(ami);
		return ami;
	}
	
	/**
	 * The list is cleared first, so XML that does not parse leaves it empty. getElementsByTagName
	 * finds continent elements at any depth, in document order. Each one is expected to have a
	 * countries child.
	 */
	public void loadFromXmlString(String xmlString) {
		this.clear();
		
		Document doc = XmlUtils.getDomElement(xmlString);
		if( doc == null ) {
			return;
		}

		NodeList continentsNodeList = doc.getElementsByTagName("continent");
		for (int i = 0; i < continentsNodeList.getLength(); i++) {
			Element continentsElement = (Element) continentsNodeList.item(i);
			
			AvailableMapContinent amc = this.add(
					XmlUtils.getValue(continentsElement, "code"),
					XmlUtils.getValue(continentsElement, "name"));
			         	
         	Element countriesElement = XmlUtils.getFirstElement(continentsElement, "countries");
         	NodeList countriesNodes = countriesElement.getChildNodes();
         	amc.addCountries(countriesNodes);
		}        
	}
}
