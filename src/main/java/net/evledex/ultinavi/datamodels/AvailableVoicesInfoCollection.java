/*
 * Builds a list of voice descriptions from XML, one entry for each "voice" element at any depth.
 * Each entry is read from the id, name, version, language, country and url values. The list also
 * offers count, index and add helpers over the underlying ArrayList.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AvailableVoicesInfoCollection extends ArrayList<AvailableVoiceInfo> {

	private static final long serialVersionUID = 6255059036743640696L;

	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	/**
	 * Like ArrayList.get, this throws for an index outside the list.
	 */
	public AvailableVoiceInfo itemAt(int idx) {
		return this.get(idx);
	}
	
	public AvailableVoiceInfo itemWithID(String voiceID) {
		return null;
	}

	public AvailableVoiceInfo add(String aID, String aName, String aLanguage, String aCountry, int aVersion, String aUrl) {
		AvailableVoiceInfo vi = new AvailableVoiceInfo(aID, aName, aLanguage, aCountry, aVersion, aUrl);
		this.add(vi);
		return vi;
	}

	/**
	 * The list is cleared first, so XML that does not parse leaves it empty.
	 */
	public void loadFromXmlString(String xmlString) {
		this.empty();
		
		Document doc = XmlUtils.getDomElement(xmlString);
		if( doc == null ) {
			return;
		}

		NodeList nl = doc.getElementsByTagName("voice");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			String VID = XmlUtils.getValue(e, "id");
			String name = XmlUtils.getValue(e, "name");
			String text = XmlUtils.getValue(e, "version");
			String language = XmlUtils.getValue(e, "language");
			String country = XmlUtils.getValue(e, "country");
        	String url = XmlUtils.getValue(e, "url");
			
			// A version that is not a whole number throws NumberFormatException. The load then
			// stops, and the voices read before it stay in the list.
			int version = Integer.parseInt(text);
			this.add(VID, name, language, country, version, url);
		}        
	}
}
