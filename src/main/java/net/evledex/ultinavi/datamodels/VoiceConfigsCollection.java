/*
 * The installed voice packs, found by scanning the subfolders of one voices directory, plus the
 * pack currently active. readAvailableConfigs rebuilds the list from disk, removes folders it
 * rejects, and then selects the active pack from the user's saved choice. setActiveConfig falls
 * back to the first pack, and getNextConfigAfterConfig cycles through the list in order.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.classes.SbUtils;

public class VoiceConfigsCollection extends ArrayList<VoiceConfig> {
	
	private static final long serialVersionUID = -6403989061192466723L;
	
	private String directory  				= null;
	public VoiceConfig activeConfig 		= null;
	
	
	public VoiceConfigsCollection(String voicesDir) {
		this.directory = voicesDir;
	}
	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public VoiceConfig itemAt(int index) {
		// Any index out of range gives null, including index 0 on an empty list.
		if ((index < 0) || (index >= this.size()))
			return null;
		else {
			return this.get(index);
		}
	}
	
	/**
	 * Returns the first pack whose id equals aID, or null when none does.
	 */
	public VoiceConfig itemWithID(String aID) {
	    
	    for(VoiceConfig oVoiceConfig : this) {
	        if (oVoiceConfig.configID.equals(aID))
	            return oVoiceConfig;
	    }

	    return null;
	}
	
	public VoiceConfig add(String aID, String aName, String aLanguage, String aCountry, Integer aVersion) {
		// Built from descriptive fields only, so it has no folder or sounds.
		VoiceConfig voiceConfig = new VoiceConfig(aID, aName, aLanguage, aCountry, aVersion);
		this.add(voiceConfig);
		
		return voiceConfig;
	}
	
	
	public void readAvailableConfigs() {
		this.empty();
		
		ArrayList<String> filesToDelete = new ArrayList<String>();
		
		File voicesDir = new File(this.directory);
		
		// Plain files in the voices directory are ignored; only subfolders are examined.
		for (File file:voicesDir.listFiles()) {
			
			if (file.isDirectory()) {
				// directories without an accepted config are deleted
				Boolean accepted = false;
				
				for (File subFile:file.listFiles()) {
					
					// The scan stops at config.xml whether or not it proves valid.
					if (subFile.getName().equals("config.xml")) {
						VoiceConfig aConfig = new VoiceConfig();
						aConfig.directory = file.getAbsolutePath();
						aConfig.loadFromXmlFile(subFile.getAbsolutePath());
						
						if (aConfig.isValid()) {
						
							// Asks whether one more pack than already accepted is allowed; a valid
							// pack past the limit is rejected and its folder removed.
							if (sbNaviApplication.featureLimits.allowedNumOfVoices(this.size() + 1, false, sbNaviApplication.getAppContext())) {
								this.add(aConfig);
								accepted = true;
							} else {
								filesToDelete.add(file.getAbsolutePath());
							}
						}
						
						break;
					}
					
				}
				
				// A folder without config.xml, with an invalid config, or over the limit counts as
				// not accepted.
				if (accepted == false) {
					filesToDelete.add(file.getAbsolutePath());
				}
				
			}
		}
		
		// Deletion waits until the scan ends, so folders are not removed while they are being
		// listed.
		if (filesToDelete.size() > 0) {
			for (String filePath: filesToDelete) {
				SbUtils.deleteAllFilesInDirectory(filePath);
				SbUtils.removeDirectory(filePath);
			}
		}
		
		setActiveConfig(UserSettings.getSelectedVoiceID());
	}
	
	
	public void setActiveConfig(String aID)
	{
	    VoiceConfig foundConfig = itemWithID(aID);

	    // An unknown id selects the first pack, or null when the list is empty.
	    if (foundConfig != null)
	        activeConfig = foundConfig;
	    else
	        activeConfig = itemAt(0);
	}

	public VoiceConfig getNextConfigAfterConfig(String aID)
	{
	    Integer index = this.indexOf(itemWithID(aID));
		
	    // An unknown id is treated as index 0, so the second pack comes next.
	    index = (index >= 0) && (index < this.count()) ? index : 0;
	    index++;
	    
	    // Wraps to the start: with 3 packs, index 2 becomes 3 and then 0; on an empty list the
	    // result is itemAt(0), which is null.
	    index = (index < this.count()) ?  index: 0;

	    return itemAt(index);
	}
	
	
}
