/*
 * Describes one downloadable voice: its id, name, language, country, version and download URL. It
 * also holds flags for whether a local copy exists and whether that copy is older.
 */
package net.evledex.ultinavi.datamodels;

public class AvailableVoiceInfo {
	
	public String ID = null;
	public String name = null;
	public String language = null;
	public String country = null;
	public int version = 0;
	public String url = null;
	
	public Boolean hasLocalCopy = false;
	public Boolean localCopyIsOlder = false;
	
	public AvailableVoiceInfo() {
		ID = null;
		name = null;
		language = null;
		country = null;
		version = 0;
		url = null;

		hasLocalCopy = false;
		localCopyIsOlder = false;
	}
	
	public AvailableVoiceInfo(String aID, String aName, String aLanguage, String aCountry, int aVersion, String aUrl) {
		ID = aID;
		name = aName;
		language = aLanguage;
		country = aCountry;
		version = aVersion;
		url = aUrl;

		hasLocalCopy = false;
		localCopyIsOlder = false;
	}
	
}
