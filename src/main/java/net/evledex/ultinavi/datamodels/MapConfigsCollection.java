/*
 * Keeps the list of map configs found under a maps directory, plus the one currently active, and
 * answers lookups by ID, order and geographic point. readAvailableConfigs rebuilds the list from
 * disk and deletes map subdirectories that yield no accepted config. It then picks the active
 * config from user settings through setActiveConfig. Point queries skip world maps and choose,
 * among maps whose bounds contain the point, by distance to each map's center.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.evledex.ultinavi.classes.SbGeometry;
import net.evledex.ultinavi.classes.SbUtils;

public class MapConfigsCollection extends ArrayList<MapConfig> {
	private static final long serialVersionUID = -925576417082375341L;
	
	/**
	 * Root folder scanned by readAvailableConfigs; it stays null with the no-argument constructor,
	 * and new File(null) throws.
	 */
	private String directory = null;
	/**
	 * Null until setActiveConfig runs, and after that only when the list is empty.
	 */
	public MapConfig activeConfig = null;
	
	
	public MapConfigsCollection() {
		// Empty
	}
	
	public MapConfigsCollection(String mapsDir) {
		this.directory = mapsDir;
	}
	
	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	
	/**
	 * Counted anew on each call; readAvailableConfigs uses it to check the map limit before each
	 * addition.
	 */
	public int numOfNonWorldMaps() {
		int num = 0;
		for (MapConfig mapConf : this) {
			if(mapConf.isWorldMap() == false) num++;
		}
		return num;
	}
	
	
	/**
	 * Returns null instead of throwing for an out-of-range index.
	 */
	public MapConfig itemAt(int index) {
		if(index >= 0 && index < this.size())
			return this.get(index);
		return null;
		
	}
	/**
	 * Linear, case-sensitive search; the first match wins.
	 */
	public MapConfig itemWithID(String aID) {
		for (MapConfig mapConf : this) {
			if(mapConf.configID.equals(aID)) return mapConf;
		}
		return null;
	}
	
	/**
	 * Builds a config from the values and appends it; the ID must be at least two characters long.
	 */
	public MapConfig add(String aID, String aCountry, String aDescription, Integer aVersion, Integer aZoomMin, Integer aZoomMax) {
		MapConfig newMapConf = new MapConfig(aID, aCountry, aDescription, aVersion, aZoomMin, aZoomMax);
		this.add(newMapConf);		
		return newMapConf;
	}
	
	
	public void readAvailableConfigs() {
		this.empty();
		
		boolean mapLoaded = false;
		File[] dirs;
		// Read map directories
		File dir = new File(directory);
		dirs = dir.listFiles();
		ArrayList<String> directoryToDelete = new ArrayList<String>();
		// Only subdirectories are examined; plain files in the root are left alone.
		for( File subDir : dirs ) {
			if(subDir.isDirectory()) {
				// Find MAP files in Map subdirs
				mapLoaded = false;
				File[] filesInDir = subDir.listFiles();
	            for(File f : filesInDir) {
	            	// Only the first .map file in listing order is loaded; the break below stops
	            	// the scan even when that file is invalid.
	            	if(f.getName().endsWith(".map")) {
	            		MapConfig mapConfig = new MapConfig();
	            		mapConfig.directory = subDir.getAbsolutePath();
	            		mapConfig.configFileName = f.getName();
	            		mapConfig.loadFromMapFile(f.getAbsolutePath());
	        			if (mapConfig.isValid()) {
	        				// World maps are always accepted; a non-world map is accepted only if
	        				// the limit allows the count it would reach, e.g. with two already
	        				// loaded it asks about three.
	        				boolean allowedNumOfMaps = ( !mapConfig.isWorldMap() && !sbNaviApplication.featureLimits.allowedNumOfMaps(this.numOfNonWorldMaps()+1, false, sbNaviApplication.getAppContext()) ) ? false : true;
	        				if(allowedNumOfMaps) {
	        					this.add(mapConfig);
	        					mapLoaded = true;
	        				} else {
	        					// A valid map over the limit has its whole directory removed.
	        					directoryToDelete.add(subDir.getAbsolutePath());
	        				}
	        			}        			
	            		break;
	            	}
	            }
				// Reached for an invalid .map file, a rejected one, or a subdirectory with no .map
				// file at all.
				if(mapLoaded == false) {
					// Delete Map Dir immediately
					directoryToDelete.add(subDir.getAbsolutePath());
				}
	        }
		}
		
		if(directoryToDelete.size() > 0) {
			for (String dirToDelete : directoryToDelete) {
				// Each collected directory has its files removed before the directory itself.
				SbUtils.deleteAllFilesInDirectory(dirToDelete);
				SbUtils.removeDirectory(dirToDelete);				
			}			
		}
				
		// Set the active map
		this.setActiveConfig(UserSettings.getSelectedMapID());
	}
	
		
	/**
	 * Falls back to the first config when no config has that ID; with an empty list the active
	 * config becomes null.
	 */
	public void setActiveConfig(String aID) {
		MapConfig config = this.itemWithID(aID);
		if(config != null) {
			this.activeConfig = config; 
		} else {
			this.activeConfig = this.itemAt(0);
		}
	}
	
	
	public MapConfig getNextConfigAfterConfig(String aID) {
		// An unknown ID makes itemWithID return null and indexOf -1, which is reset to 0, so the
		// second item is returned.
		Integer idx = this.indexOf(this.itemWithID(aID));
		if( (idx < 0) || (idx >= this.count()) )
			idx = 0;
		// Steps forward and wraps; e.g. with three configs, index 2 becomes 3 and wraps to 0. A
		// single config returns itself and an empty list returns null.
		idx++;
		if(idx >= this.count())
			idx = 0;
		return this.itemAt(idx);
	}
	
	
	public MapConfig getAnyWorldMap() {
		for (MapConfig mapConf : this) {
			if(mapConf.isWorldMap() == true) return mapConf;
		}
		return null;
	}
	
	
	public Boolean hasAnyWorldMap() {
		return (this.getAnyWorldMap() != null);
	}
	
	
	
	public MapConfig getNonWorldMapAt(final stMapPoint p) {
		ArrayList<MapConfig> candidateMaps = new ArrayList<MapConfig>();

		for (MapConfig mapConfig : this) {
			if( (mapConfig.isWorldMap() == false) &&
				mapConfig.mapBounds.containsPoint(p) ) {
				// Stores each candidate's distance on the config itself for the comparator; the
				// values remain after the call.
				mapConfig.computeCenterDistanceFromPoint(p);
				candidateMaps.add(mapConfig);	
			}
		}
		if(candidateMaps.size() == 0) return null;
		

		// Sorting to determine the map closest to central point
		Collections.sort(candidateMaps, new Comparator<MapConfig>() {
			@Override
			public int compare(MapConfig m1, MapConfig m2) {
				// Ascending distance, so index 0 after sorting is the map with the nearest center.
				return Double.compare(m1.CenterDistanceFromPoint, m2.CenterDistanceFromPoint);
			}
		});

		
		return candidateMaps.get(0);
	}
	
	public MapConfig getFirstNonWorldMap() {
		MapConfig foundMapConf = null;
		int count = this.size();
		if(count > 0) {
			// Defaults to the first item, replaced by the first non-world map only when the first
			// is a world map; if all are world maps the first is still returned, and an empty list
			// gives null.
			foundMapConf = this.get(0);
		
			// Try to return a SubRegion Map
			if( foundMapConf.isWorldMap() == true && count > 1) {
				for (MapConfig mapConf : this) {
					if(mapConf.isWorldMap() == false) { foundMapConf = mapConf; break; }
				}
			}
		}
		return foundMapConf;
	}
	
	
	/* ************************************************************
	 * getClosestNonWorldMapAt | Return closest Map (by Map-Center)
	 ************************************************************** */
	public MapConfig getClosestNonWorldMapAt(stMapPoint p) {
		MapConfig foundMapConf = null;
		// Starting at the largest double lets the first containing map win; strict < keeps the
		// earlier map on ties.
		double distance = Double.MAX_VALUE;
		double tmpdist = 0;
		
		for (MapConfig mapConf : this) {
			if(mapConf.isWorldMap() == false) {
				if(mapConf.mapBounds.containsPoint(p)){
					tmpdist = SbGeometry.mapDistance(p, mapConf.mapCenter);
					if(tmpdist < distance) {
						distance = tmpdist;
						foundMapConf = mapConf;	
					}
				}
			}
		}
		return foundMapConf;
	}


	public MapConfig getClosestSubregionMapAt(String countryCode, stMapPoint p) {
		MapConfig foundMapConf = null;
		double distance = Double.MAX_VALUE;
		double tmpdist = 0;
		
		for (MapConfig mapConf : this) {
			if(mapConf.isWorldMap() == false) {
				// Country code matches ignoring case, and only subregion maps, whose IDs are
				// longer than two characters, qualify.
				if(mapConf.countryCode.equalsIgnoreCase(countryCode) &&
				   mapConf.isSubregion == true) {
					if(mapConf.mapBounds.containsPoint(p)){
						tmpdist = SbGeometry.mapDistance(p, mapConf.mapCenter);
						if(tmpdist < distance) {
							distance = tmpdist;
							foundMapConf = mapConf;	
						}
					}
				}
			}
		}
		return foundMapConf;
	}

}
