/*
 * An in-memory settings map that round-trips to Android SharedPreferences under a key prefix,
 * letting several dictionaries share one preferences store. Keys are stored as "prefix_key":
 * loadFromSettings strips the prefix and saveToSettingsEditor adds it back. The typed put methods
 * box each value so that saving can pick the editor method from the value's exact class.
 */
package net.evledex.ultinavi.datamodels;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class UserSettingsDictionary extends HashMap<String, Object> {

	private static final long serialVersionUID = 4065600609691435395L;
	
	/**
	 * Set once by the constructor; it keeps this dictionary's keys apart from those of other
	 * prefixes.
	 */
	private String prefix = null;
	
	public UserSettingsDictionary(String uniquePrefix) {
		super();
		prefix = uniquePrefix;
	}
	
	public void putBoolean(String key, boolean value) {
		put(key, (Boolean)value);
	}
	
	public void putFloat(String key, float value) {
		put(key, (Float)value);
	}
	
	public void putInt(String key, int value) {
		put(key, (Integer)value);
	}
	
	public void putLong(String key, long value) {
		put(key, (Long)value);
	}
	
	public void putString(String key, String value) {
		// Stores a separate String instance rather than the caller's reference.
		put(key, new String(value));
	}
	
	public void loadFromSettings(SharedPreferences settings) {
		// Clearing first means keys no longer in the preferences do not linger here.
		clear();
		Map<String,?> keys = settings.getAll();
		
		for(Map.Entry<String,?> entry : keys.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			
			// With prefix "nav", "nav_zoom" is loaded as "zoom", while "navzoom" and "other_zoom"
			// are skipped.
			if (key.startsWith(prefix + "_") == false) {
				continue;
			}
			
			// skip the prefix and its "_" separator
			key = key.substring(prefix.length()+1);
			
			if (value == null) {
				continue;
			}
			
			// Values go in with whatever type the preferences returned.
			this.put(key, value);
		}
	}
	
	/**
	 * Only stages changes in the editor; the caller still has to apply or commit them.
	 */
	public void saveToSettingsEditor(SharedPreferences.Editor editor) {
		
		for (Map.Entry<String,Object> entry : this.entrySet()) {
			
			String key = String.format("%s_%s", prefix, entry.getKey());
			Object value = entry.getValue();
			
			if (value == null) {
				editor.putString(key, null);
			} else {
			
				// Exact class matching limits saving to String, Boolean, Float, Integer and Long;
				// values of any other type, such as a Double, are not written.
				if (value.getClass().equals(String.class)) {
					editor.putString(key, (String)(value));
				} else if (value.getClass().equals(Boolean.class)) {
					editor.putBoolean(key, (Boolean)(value));
				} else if (value.getClass().equals(Float.class)) {
					editor.putFloat(key, (Float)(value));
				} else if (value.getClass().equals(Integer.class)) {
					editor.putInt(key, (Integer)(value));
				} else if (value.getClass().equals(Long.class)) {
					editor.putLong(key, (Long)(value));
				}

			}

		}
		
	}
	
	/**
	 * Replaces all contents with the given entries, whose keys are taken as already unprefixed;
	 * values are shared, not copied.
	 */
	public void setFromDictionary(HashMap<String, Object> dict) {
	    
		this.clear();
		
	    for (Map.Entry<String, Object> entry : dict.entrySet()) {
	    	String key = entry.getKey();
	    	Object value = entry.getValue();
	    	
	    	this.put(key, value);
	    }
	}
	
}
