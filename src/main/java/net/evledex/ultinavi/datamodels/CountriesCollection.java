/*
 * Holds Country entries with lookup by two-letter code. sortedInstance() builds the list from the
 * locales available on the device, keeping one entry per country code and sorting by display name.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CountriesCollection extends ArrayList<Country> {
	
	private static final long serialVersionUID = -2647322891394014947L;


	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	/**
	 * Returns null for an index out of range rather than throwing. countryForCode depends on this
	 * to turn a missing code, index -1, into null.
	 */
	public Country itemAt(int idx) {
		if( idx >= 0 && idx < count() ) {
			return this.get(idx);
		}
		return null;
	}
	
	public Country add(String aName, String aCode) {
		Country v = new Country(aName, aCode);
		this.add(v);
		return v;
	}
	
	/**
	 * Linear search by exact, case-sensitive code. It returns the first match, or -1 if there is
	 * none.
	 */
	public int indexForCode(String aCode) {
		int count = this.count();
		for(int i=0; i<count; i++) {
			Country c = itemAt(i);
			if( c.getCode().equals(aCode) ) {
				return i;
			}
		}

		return -1;
	}

	public Country countryForCode(String aCode) {
		return this.itemAt(this.indexForCode(aCode));
	}
	
	/**
	 * Skips locales whose country code is not exactly two letters or that have no display name.
	 * Codes already present are skipped, so the first locale seen decides the name. Names are in
	 * the default locale, and sorting is a case-sensitive String comparison.
	 */
	public static CountriesCollection sortedInstance() {
		CountriesCollection instance = new CountriesCollection();
		Locale[] locales = Locale.getAvailableLocales();
		for( Locale loc : locales ) {
			String country =  loc.getCountry();
			String dispCountry = loc.getDisplayCountry();
			if( country.length() <= 0 ) {
				continue;
			}
			if( country.length() == 2 && dispCountry.length() > 0 && instance.indexForCode(country) < 0 ) {
				instance.add(dispCountry, country);
			}
		}
		
		Collections.sort(instance, new Comparator<Country>(){
		     public int compare(Country o1, Country o2) {
		    	 return o1.getName().compareTo(o2.getName());
		     }
		});
		
		return instance;
	}
}
