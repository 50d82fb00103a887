/*
 * Holds one survey server's record: its identity, service URIs, country and language, dates and
 * active campaign count. toXmlString writes the record as a server element with one child tag per
 * field, and serverFromElement reads the same tag names back. The two dates are parsed with a
 * year-to-second pattern. The tag field is not written to or read from XML.
 */
package net.evledex.surveys;

import java.util.Date;

import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetpexServer {
	public String ID;

	public String Name;
	
	public String campaignsURI;
	public String pistatementURI;
	public String questionnaireURI;
	public String serviceURI;

	public String Country;
	public String Language;
	
	public Date   DateLaunched;
	public Date   LastUpdate;
	
	public int    numOfActiveCampaigns;
	/**
	 * Free slot for callers to attach an object; it is not part of the XML form.
	 */
	public Object tag;


	public MetpexServer() {
		super();
		// Starts with every reference field null and the count at zero.
		this.reset();
	}
	
	public void reset() {
		this.ID = null;

		this.Name = null;
		
		this.campaignsURI = null;
		this.pistatementURI = null;
		this.questionnaireURI = null;
		this.serviceURI = null;

		this.Country = null;
		this.Language = null;

		this.DateLaunched = null;
		this.LastUpdate = null;
		
		this.numOfActiveCampaigns = 0;

		this.tag = null;
	}
	
	public String toXmlString(int prespaces) {
		SBXmlBuilder b = new SBXmlBuilder();
		// Lets the caller indent the block so it nests inside a larger document; MetpexServersCDS
		// passes depth times 4.
		b.prefixSpaces = prespaces;

		b.addLine("<server>");
		// Indents the child tags one level inside the server element.
		b.depth++;
		b.addString(this.ID, "id");
		b.addString(this.Name, "name");
		b.addString(this.campaignsURI, "campaignsURI");
		b.addString(this.pistatementURI, "pistatementURI");
		b.addString(this.questionnaireURI, "questionnaireURI");
		b.addString(this.serviceURI, "serviceURI");
		b.addString(this.Country, "country");
		b.addString(this.Language, "language");
		b.addDate(this.DateLaunched, "dateLaunched");
		b.addDate(this.LastUpdate, "lastUpdate");
		b.addInteger(this.numOfActiveCampaigns, "activeCampaigns");
		b.depth--;
		b.addLine("</server>");
		
		return b.toString();
	}
	
	/**
	 * Returns null when the text does not parse or contains no server element.
	 */
	static public MetpexServer serverFromXmlString(String xml) {
		Document doc = XmlUtils.getDomElement(xml);
		if (doc == null) return null;
		
		Element elServer = XmlUtils.getFirstElement(doc, "server");
		if (elServer == null) return null;
		
		return MetpexServer.serverFromElement(elServer);
	}
	
	static public MetpexServer serverFromElement(Element elServer) {
		MetpexServer s = new MetpexServer();
		
		s.ID                = XmlUtils.getValue(elServer, "id");
		s.Name              = XmlUtils.getValue(elServer, "name");
		s.campaignsURI      = XmlUtils.getValue(elServer, "campaignsURI");
		s.pistatementURI    = XmlUtils.getValue(elServer, "pistatementURI");
		s.questionnaireURI  = XmlUtils.getValue(elServer, "questionnaireURI");
		s.serviceURI        = XmlUtils.getValue(elServer, "serviceURI");
		s.Country           = XmlUtils.getValue(elServer, "country");
		s.Language          = XmlUtils.getValue(elServer, "language");
		// The dates are read with a 14-digit pattern running from year down to seconds.
		s.DateLaunched      = SbUtils.parseDate(XmlUtils.getValue(elServer, "dateLaunched"), "yyyyMMddHHmmss");
		s.LastUpdate        = SbUtils.parseDate(XmlUtils.getValue(elServer, "lastUpdate"), "yyyyMMddHHmmss");
		// numOfActiveCampaigns is the only field converted to a number; every other field is kept
		// as the element's text.
		s.numOfActiveCampaigns = Integer.parseInt(XmlUtils.getValue(elServer, "activeCampaigns"));
		
		return s;
	}
}
