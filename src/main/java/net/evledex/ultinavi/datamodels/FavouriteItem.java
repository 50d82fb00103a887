/*
 * Models one saved favourite place: a name, a region and a latitude/longitude pair, with a checked
 * flag and two free fields for the UI. Items are built directly or from an XML element whose name,
 * region, lat and lon children match what FavouritesCollection writes out. copyFrom moves the four
 * stored values between items. The two string methods format the place for display.
 */
package net.evledex.ultinavi.datamodels;

import android.text.Html;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class FavouriteItem {
	public double latitude = 0;
	public double longitude = 0;
	public String name = null;
	public String region = null;
	public Boolean checked = false;
	// Additional data
	public Object userControl;
	public int displayIndex;
	
	public FavouriteItem(String aName, String aRegion, double lat, double lon) {
		super();
		name = aName;
		region = aRegion;
		latitude = lat;
		longitude = lon;
	}

	/**
	 * After this constructor, name and region are empty strings, not null, because reset() runs
	 * last.
	 */
	public FavouriteItem() {
		name = null;
		region = null;
		reset();
	}
	
	public void reset() {
		name = "";
		region = "";
		latitude = 0;
		longitude = 0;
	}
	
	/**
	 * Latitude comes first, with three decimals: 40.41678 and -3.70379 give "[40.417, -3.704]".
	 * String.format uses the default locale, so the decimal separator may be a comma.
	 */
	public String locationToString() {
		return String.format("[%.3f, %.3f]", latitude, longitude);
	}
	
	public CharSequence getTitleForPin() {
		String theName = (name == null ? "(anonymous road)" : name);
		return Html.fromHtml(String.format("<b>%s</b><br>\n<i>%s</i><br>\n[%s, %s]",
				theName,
				region, 
				SbUtils.decimalCoor2Degrees(latitude),
				SbUtils.decimalCoor2Degrees(longitude)));
	}
	
	public void copyFrom(FavouriteItem srcItem) {
		if (srcItem != null)
			copyFrom(srcItem, this);
	}
	
	/**
	 * Only name, region, latitude and longitude are copied. checked, userControl and displayIndex
	 * keep the destination's values.
	 */
	public static void copyFrom(FavouriteItem srcItem, FavouriteItem destItem) {
		if (srcItem == null || destItem == null)
			return;
		destItem.name = srcItem.name;
		destItem.region = srcItem.region;
		destItem.latitude = srcItem.latitude;
		destItem.longitude = srcItem.longitude;
	}

	/**
	 * Returns null for a null element. A lat or lon that is missing or doesn't parse is passed to
	 * SbUtils.parseDouble with 0.0 as the fallback.
	 */
	public static FavouriteItem fromXmlElement(Element el) {
		FavouriteItem result = new FavouriteItem();
		if (el == null) {
			return null;
		} else {
			result.name = XmlUtils.getValue(el, "name");
			result.region = XmlUtils.getValue(el, "region");
			result.latitude = SbUtils.parseDouble(XmlUtils.getValue(el, "lat"), 0.0);
			result.longitude = SbUtils.parseDouble(XmlUtils.getValue(el, "lon"), 0.0);
		}
		return result;
	}

}
