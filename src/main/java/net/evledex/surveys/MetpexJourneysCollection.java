/*
 * Holds the loaded journeys in one shared list and owns the surveys storage and cache directories.
 * The static block creates both directories and the shared instance when the class is first used,
 * and the directory accessors run the creation again, so a deleted directory is made anew.
 * loadJourneys refills the list from the XML files in the storage directory, deletes the files
 * that fail to parse, and sorts the rest by creation date.
 */
package net.evledex.surveys;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MetpexJourneysCollection extends ArrayList<MetpexJourney> {

	private static final long serialVersionUID = -5364025117495019450L;
	private static MetpexJourneysCollection mSharedInstance;
	private static File mMetpexDir;
	private static File mMetpexCacheDir;
	
	static{
		createMetpexDirsIfNotExists();
		mSharedInstance = new MetpexJourneysCollection();
	}
	
	/**
	 * Resolves each directory once as a "Surveys" subfolder of the app's storage or cache
	 * directory, then creates it if it is absent and logs whether mkdirs succeeded.
	 */
	private static void createMetpexDirsIfNotExists(){
		if(mMetpexDir == null){
			File storage_dir 	= sbNaviApplication.getStorageDirFile();
			mMetpexDir 		= new File(storage_dir, "Surveys");
		}
		
		if(mMetpexDir.exists() == false){
			boolean result = mMetpexDir.mkdirs();
			Log.d("UltiNavi/Surveys", "OK: " + Boolean.valueOf(result).toString());
		}
		
		if(mMetpexCacheDir == null){
			File cache_dir 	= sbNaviApplication.getCacheDirFile();
			mMetpexCacheDir	= new File(cache_dir, "Surveys");
		}

		if(mMetpexCacheDir.exists() == false){
			boolean result = mMetpexCacheDir.mkdirs();
			Log.d("UltiNavi/Surveys Cache", "OK: " + Boolean.valueOf(result).toString());
		}
	}
	
	public static File metpexDir(){
		createMetpexDirsIfNotExists();
		return mMetpexDir;
	}
	
	public static File metpexCacheDir(){
		createMetpexDirsIfNotExists();
		return mMetpexCacheDir;
	}
	
	public static MetpexJourneysCollection sharedInstance() {
		return mSharedInstance;
	}
	
	public void empty() {
		clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public MetpexJourney itemAt(int position) {
		return this.get(position);
	}
	
	/**
	 * Linear scan returning the first journey whose ID matches, or null when none does.
	 */
	public MetpexJourney itemWithID(String aID) {
		for (MetpexJourney journey : this) {
			if(journey.ID.equals(aID))
				return journey;
		}
		
		return null;
	}
	
	public MetpexJourney add(String aID, String aName, Date aCreationDate, Boolean aSubmittedFlag, Date aSubmissionDate) {
		MetpexJourney newjourney = new MetpexJourney(aID, aName, aCreationDate, aSubmittedFlag, aSubmissionDate);
		add(newjourney);
		return newjourney;
	}
	
	
	/* O||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||N
	 *  ||						LOAD JOURNEYS											||
	 *  ||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||*/
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void loadJourneys(){
		// Clears the list first so repeated calls do not duplicate journeys.
		this.empty();
		
		createMetpexDirsIfNotExists();
		
		File[] files = mMetpexDir.listFiles();
		// Files that fail to load are collected here and deleted once the scan is done.
		ArrayList<File> files2delete = new ArrayList();
		
		for (File file : files) {
			// Only regular files ending in .xml are read, each into a fresh journey instance.
			if(file.isFile() && file.getName().endsWith(".xml")){
				long msTimeStart = System.currentTimeMillis();
					MetpexJourney newJourney = new MetpexJourney();
					Boolean ok = newJourney.loadFromXml(file);
				
					if(ok == false){
						files2delete.add(file);
					}
                Log.i("newJourney.load", String.format("time %dms", System.currentTimeMillis() - msTimeStart));
					
				if(ok)
					this.add(newJourney);
			}
		}
		
		for (File file : files2delete) {
			file.delete();
		}
		
		// oldest journey first
		Collections.sort(this, new Comparator<MetpexJourney>() {
			@Override
			public int compare(MetpexJourney lhs, MetpexJourney rhs) {
				return lhs.creationDate.compareTo(rhs.creationDate);
			}
		});
	}
	
}
