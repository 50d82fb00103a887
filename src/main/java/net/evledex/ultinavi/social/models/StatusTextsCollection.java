/*
 * Keeps an ordered list of status texts that round-trips through a small XML file shaped as list,
 * item, text. A shared instance is created lazily and filled from StatusTexts.xml in the social
 * data directory on first access. load replaces the list with the file's items and save writes the
 * current items back to that file. toSelectionListItems turns the texts into menu entries headed
 * by an entry for setting a new status.
 */
package net.evledex.ultinavi.social.models;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StatusTextsCollection extends ArrayList<StatusText> {
	/**
	 * Every instance, including the shared one, loads from and saves to this same file in the
	 * social data directory.
	 */
	private File mDefaultStatusTextsFile = new File(sbNaviApplication.getSocialDataDirFile(), "StatusTexts.xml");
	static StatusTextsCollection standardStatusTextsCollection = null;
	
    /**
     * The first call builds and loads the shared list; later calls return that same object without
     * rereading the file, so in-memory additions stay visible until the next load replaces them.
     */
    public static StatusTextsCollection getStandardStatusTextsCollection() {
    	if (standardStatusTextsCollection == null) {
    		standardStatusTextsCollection = new StatusTextsCollection();
    		standardStatusTextsCollection.load();
    	}
    	return standardStatusTextsCollection;
	}
	
    public StatusText add(String str) {
    	StatusText statusText = new StatusText(str);
    	this.add(statusText);
    	return statusText;
    }
		
	public void loadFromXmlString(String XmlString) {
		// Clearing comes first, so a null string, an unparsable document or a missing list root
		// leaves the collection empty rather than keeping old entries.
		this.clear();
		
		if (XmlString == null) return;
		
    	Document doc = XmlUtils.getDomElement(XmlString);
		if (doc == null) return;

		Element rootElement = XmlUtils.getFirstElement(doc, "list");
		if (rootElement == null) return;
		// getElementsByTagName matches item elements at any depth under the root, in document
		// order.
		NodeList itemsList = rootElement.getElementsByTagName("item");
		
		for (int i = 0; i < itemsList.getLength(); i++) {
			Element itemElement = (Element) itemsList.item(i);
			StatusText statusText = StatusText.fromXmlElement(itemElement);
			this.add(statusText);
        }
	}
	
    public void loadFromXmlFile(String filename) {
    	String xmlString = SbUtils.readFileToString(filename);
    	loadFromXmlString(xmlString);
    }
	
	public void load() {
		loadFromXmlFile(mDefaultStatusTextsFile.getAbsolutePath());
	}
	
	private String toXmlString() {
		SBXmlBuilder xb = new SBXmlBuilder();
		// The matching reader looks for the list root and item elements, each holding one text
		// child, so these names must stay in step with loadFromXmlString.
		xb.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
		xb.addLine("<list>");
		xb.depth++;

		for (StatusText statusText: this) {
			xb.addLine("<item>");
			xb.depth++;
			xb.addString(statusText.Text, "text");
			xb.depth--;
			xb.addLine("</item>");
		}
			
		xb.depth--;
		xb.addLine("</list>");
		xb.addLine("");
	    return xb.toString();
	}
	
	/**
	 * Returns whatever SbUtils.writeToFile returns, or a message string when no file is given.
	 */
	public String saveToXml(File file) {
		if (file != null) {
			return SbUtils.writeToFile(file, toXmlString());
		} else {
			return "destination file was (null)";
		}
	}
    
	public String save() {
		return saveToXml(mDefaultStatusTextsFile);
	}
	
	public ArrayList<SelectionListItem> toSelectionListItems() {
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
		
		// The new-status entry always comes first, so n texts yield n+1 items and text i sits at
		// index i+1.
		items.add(new SelectionListItem("(set new status)", R.drawable.add_new_icon));
		
		for (StatusText statusText : this) {
        	SelectionListItem pb = new SelectionListItem(statusText.Text, 0);
	       	items.add(pb);
        }		
		return items;
	}
}
