/*
 * Keeps the user's favourites in a list backed by favourites.xml in the app's storage folder. The
 * constructor reads that file straight away. Loading goes from the file to a string, then to a DOM
 * document, then to the "favourites" root element, and finally to one FavouriteItem per "item"
 * element. Saving writes the same tags back, so a save followed by a load gives back the stored
 * fields.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FavouritesCollection extends ArrayList<FavouriteItem> {

	private static final long serialVersionUID = 7556401428603771457L;

	private File defaultFile = null;

	public FavouritesCollection() {
		// Seleccionamos el archivo por defecto
		defaultFile = new File(sbNaviApplication.getStorageDirFile(), "favourites.xml");
		loadFromDefaultFile();
	}

	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	/**
	 * An index outside 0..size()-1 gives null instead of an exception.
	 */
	public FavouriteItem itemAt(int index) {
		if (index < 0 || index >= size())
			return null;
		else
			return get(index);
	}

	/**
	 * The new item is appended at the end and returned, so the caller can set its other fields.
	 */
	public FavouriteItem add(String name, String region, double lat, double lon) {
		FavouriteItem item = new FavouriteItem(name, region, lat, lon);
		add(item);
		return item;
	}
	

	/**
	 * A null string, XML that fails to parse or a missing root returns false before anything is
	 * cleared, so the current favourites stay as they were.
	 */
	public Boolean loadFromXmlString(String xmlString) {
		if (xmlString == null)
			return false;
		// Leemos el XML
		Document myXML = XmlUtils.getDomElement(xmlString);
		if (myXML == null) {
			return false;
		}
		// Root node named "favourites"
		Element root = XmlUtils.getFirstElement(myXML, "favourites");
		if (root == null)
			return false;
		return loadFromXmlElement(root);
	}

	/**
	 * The list is cleared first, so a load replaces the contents and does not merge. Each item is
	 * checked against the feature limit using the count it would reach (size()+1). Items over the
	 * limit are skipped but the loop keeps going. This method returns true whatever it skipped.
	 */
	public Boolean loadFromXmlElement(Element root) {
		empty();
		NodeList results = root.getElementsByTagName("item");
		int nResults = results.getLength();
		for (int i = 0; i < nResults; ++i) {
			final FavouriteItem item = FavouriteItem.fromXmlElement((Element) results.item(i));
			boolean isAllowed = sbNaviApplication.featureLimits.allowedNumOfFavourites(this.size() + 1, false, sbNaviApplication.getAppContext());
			if (item != null && isAllowed) {
				this.add(item);
			}
		}
		return true;
	}
	
	public void loadFromFile(String fileName) {
		String str = SbUtils.readFileToString(fileName);
		// Now put it into the XML loader....
		loadFromXmlString(str);
	}

	public void loadFromDefaultFile() {
		// Leemos el XML
		loadFromFile(defaultFile.getAbsolutePath());
	}
	
	/**
	 * The depth counter is raised and lowered around each element so that nested lines are
	 * indented.
	 */
	public void saveToFile(String fileName) {
		SBXmlBuilder xml = new SBXmlBuilder();
		xml.addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.addLine("<favourites>");
		xml.depth++;
		
		for (FavouriteItem item : this) {
			xml.addLine("<item>");
			xml.depth++;
			xml.addText(item.name, "name");
			xml.addText(item.region, "region");
			xml.addDouble(item.latitude, "lat");
			xml.addDouble(item.longitude, "lon");
			xml.depth--;
			xml.addLine("</item>");
		}
		
		xml.depth--;
		xml.addLine("</favourites>");
		
		SbUtils.writeToFile(fileName, xml.toString());
	}

	public void saveToDefaultFile() {
		saveToFile(defaultFile.getAbsolutePath());
	}

}
