/*
 * Describes one downloadable map: its id, name, description, version, download URL and sizes, and
 * any nested subregion maps. It also holds flags for whether a local copy exists and whether that
 * copy is older.
 */
package net.evledex.ultinavi.datamodels;

import java.util.Comparator;

public class AvailableMapInfo {

	/**
	 * Orders maps by name with String.compareTo, so uppercase letters sort before lowercase and
	 * both names must be non-null.
	 */
	public static class AvailableMapInfoContinentComparator implements Comparator<AvailableMapInfo> {
		  public int compare(AvailableMapInfo ami1, AvailableMapInfo ami2) {
		    return ami1.name.compareTo(ami2.name);
		  }
	}
	
	public final AvailableSubregionsCollection subregions = new AvailableSubregionsCollection();
	
	public String ID = null;
	public String name = null;
	public String description = null;
	public int version = 0;
	public String url = null;
	public long sizeInBytes = 0;
	/**
	 * -1 marks a map size that is not known, which is the default used when the XML value does not
	 * parse.
	 */
	public long mapSizeInBytes = -1;
	public boolean isWorldMap = false;
	
	public Boolean hasLocalCopy = false;
	public Boolean localCopyIsOlder = false;
	
	public AvailableMapInfo() {
		ID = null;
		name = null;
		description = null;
		version = 0;
		url = null;
		sizeInBytes = 0;
		mapSizeInBytes = -1;

		hasLocalCopy = false;
		localCopyIsOlder = false;
	}
	
	public AvailableMapInfo(String aID, String aName, String aDescription, int aVersion, String aUrl, long aSize, long aMapSize) {
		ID = aID;
		name = aName;
		description = aDescription;
		version = aVersion;
		url = aUrl;
		sizeInBytes = aSize;
		mapSizeInBytes = aMapSize;

		hasLocalCopy = false;
		localCopyIsOlder = false;
	}
	
}
