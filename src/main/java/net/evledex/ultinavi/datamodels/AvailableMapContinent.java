/*
 * Groups the maps of one continent, built from XML country elements. Each country becomes an
 * AvailableMapInfo carrying the continent's world-map flag, along with any subregion countries
 * nested under it. After each call to addCountries the list is sorted by name.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;
import java.util.Collections;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AvailableMapContinent extends ArrayList<AvailableMapInfo> {
	
	public String code = null;
	public String name = null;
	public boolean isWorldMap = false;
	
	public GroupedTableDataItem UIItem = null;
	
	public AvailableMapContinent() {
		code = null;
		name = null;
	}
	
	public AvailableMapContinent(String aCode, String aName) {
		code = aCode;
		name = aName;
		// name must be non-null here. The continent counts as the world map when its name equals
		// "world", ignoring case.
		isWorldMap = name.equalsIgnoreCase("world") ? true : false;
	}
	
	/**
	 * Reads the child values of one country element. A version that does not parse becomes 0, a
	 * size becomes 0 and a map size becomes -1. An element with an empty id gives null and is
	 * skipped by the caller.
	 */
	private static AvailableMapInfo getCountryFromElement(Element countryElement) {
		String ID = XmlUtils.getChildValue(countryElement, "id");
		String name = XmlUtils.getChildValue(countryElement, "name");
		String version = XmlUtils.getChildValue(countryElement, "version");
		String description = XmlUtils.getChildValue(countryElement, "description");
		String url = XmlUtils.getChildValue(countryElement, "url");
		String size = XmlUtils.getChildValue(countryElement, "size");
		String mapSize = XmlUtils.getChildValue(countryElement, "mapsize");
		
		Integer version2 = SbUtils.parseInteger(version, 0);
		Long size2 = SbUtils.parseLong(size, 0L);
		Long mapSize2 = SbUtils.parseLong(mapSize, -1L);
				
		return ID.length() > 0 ? new AvailableMapInfo(ID, name, description, version2, url, size2, mapSize2) : null;
	}
	
	/**
	 * Entries added through this method also take the continent's world-map flag.
	 */
	public AvailableMapInfo add(String aID, String aName, String aDescription, int aVersion, String aUrl, long aSize, long aMapSize) {
		AvailableMapInfo vi = new AvailableMapInfo(aID, aName, aDescription, aVersion, aUrl, aSize, aMapSize);
		vi.isWorldMap = isWorldMap;
		this.add(vi);
		return vi;
	}
	
	/**
	 * Only element nodes named "country" are used, and other nodes are skipped. Subregion entries
	 * come from subregions/country below each country and go into that country's own list. They do
	 * not get the world-map flag, and that list is not sorted.
	 */
	public void addCountries(NodeList countriesNodes) {
		for (int j = 0; j < countriesNodes.getLength(); j++) {
			if (countriesNodes.item(j).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			
			Element item = (Element) countriesNodes.item(j);
			String elementName = item.getNodeName();
			if( elementName.equalsIgnoreCase("country") ) {
				AvailableMapInfo country = getCountryFromElement(item);
				if( country != null ) {
					country.isWorldMap = isWorldMap;
					this.add(country);
					NodeList subregions = XmlUtils.getElementsInPath(item, "subregions", "country");
					if( subregions != null ) {
						for (int k = 0; k < subregions.getLength(); k++) {
							Element nodeItem = (Element) subregions.item(k);
							AvailableMapInfo subregionCountry = getCountryFromElement(nodeItem);
							if( subregionCountry != null ) {
								country.subregions.add(subregionCountry);
							}
						}
					}
				}
			}
		}
		// Sorts the whole list, including entries from earlier calls, by name with a
		// case-sensitive comparison.
		Collections.sort(this, new AvailableMapInfo.AvailableMapInfoContinentComparator());
	}
}
