/*
 * A country with a code, a display name and a flag image name derived from the code.
 */
package net.evledex.ultinavi.datamodels;

public class Country {
	private String mCode = null;
	private String mName = null;
	private String mFlagImageName = null;
	public String getCode() {
		return mCode;
	}
	/**
	 * Also derives the flag name, e.g. code "DE" gives "country_de". The lowercasing uses the
	 * default locale, and a null code throws.
	 */
	public void setCode(String mCode) {
		this.mCode = mCode;
		this.mFlagImageName = String.format("country_%s", mCode.toLowerCase());
	}
	public String getName() {
		return mName;
	}
	public void setName(String mName) {
		this.mName = mName;
	}
	public String getFlagImageName() {
		return mFlagImageName;
	}
	
	public Country(String name, String code) {
		setCode(code);
		setName(name);
	}
}
