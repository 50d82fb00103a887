/*
 * Holds one campaign's key and name, read from an XML element's key and name values; reset clears
 * both along with the caller-owned tag.
 */
package net.evledex.surveys;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class MetpexCampaign {

	public String Key;
	public String Name;
	public Object tag;

	public MetpexCampaign() {
		super();
		this.reset();
	}

	public void reset() {
		this.Key = null;
		this.Name = null;
		this.tag = null;
	}
	
	public static MetpexCampaign campaignFromXmlElement(Element xmlDoc) {
		
		MetpexCampaign campaign = new MetpexCampaign();
		
		campaign.Key = XmlUtils.getValue(xmlDoc, "key");
		campaign.Name = XmlUtils.getValue(xmlDoc, "name");

		return campaign;
	}

}
