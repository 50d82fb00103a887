/*
 * Holds the survey server list, and reads and writes it as a cds XML document that also holds an
 * optional multilingual consent text. A static block loads the shared localServers list from a
 * fixed file in app storage the first time the class is used. loadFromCDS downloads the same
 * format from a fixed service URL. processHttpRequestResult then parses the reply into this list
 * and tells the delegate whether it worked. checkNewServers compares two lists by server ID and
 * counts new, deleted and updated servers.
 */
package net.evledex.surveys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetpexServersCDS extends ArrayList<MetpexServer> implements HttpRequestResultListener {
	private static final long serialVersionUID = 6396581369843562113L;

	public static MetpexServersCDS localServers;
	public static File localServersFile;
	static {
		File storageDir = sbNaviApplication.getStorageDirFile();
		localServersFile = new File(storageDir, "metpex.cds");
		
		localServers = new MetpexServersCDS();
		localServers.loadFromFile(localServersFile);
	};
	
	
	/**
	 * The only endpoint loadFromCDS requests.
	 */
	public static final String servicePoint = "https://survey-host.example/surveys/cds";

	public MetpexServersCDSListener delegate = null;
	
	/**
	 * Remembered by loadFromFile; until then saveToFileLoadedFrom does nothing.
	 */
	private File mFileLoadedFrom = null;
	
	private ByteArrayOutputStream httpData = null;
	private HttpRequest httpRequest = null;
	public String httpBody;
	
	public MultilingualString ConsentText = null;

	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public MetpexServer itemAt(int idx) {
		return this.get(idx);
	}
	
	/**
	 * Linear search that returns the first server whose ID matches, or null.
	 */
	public MetpexServer itemWithID(String aID) {
		for ( MetpexServer item : this ) {
			if (item.ID.equals(aID)) return item;
		}
		return null;
	}
	
	public String toXmlString() {
		SBXmlBuilder b = new SBXmlBuilder();
		
		b.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
		b.addLine("<cds>");
		b.depth++;
		
		// Consent Text
		if (this.ConsentText != null) {
			// A separate builder, indented to the outer depth, writes one line per translation
			// from the value and the key for the translate block.
			SBXmlBuilder cb = new SBXmlBuilder();
			
			cb.prefixSpaces = (b.depth) * 4;
			cb.depth++;
			for(Map.Entry<String, String> item: this.ConsentText.translations.entrySet()) {
				cb.addText(item.getValue(), item.getKey());
			}
			cb.depth--;
			
			String translateStr = cb.toString();

			// The main consent text is sanitized and wrapped in CDATA, followed by the indented
			// translations.
			b.addLine(String.format("<consent><![CDATA[%s]]><translate>\n%s</translate></consent>", XmlUtils.sanitizeForXML(this.ConsentText.getText()), translateStr));
		}
		
		b.addLine("<servers>");
		b.depth++;
		for ( MetpexServer item : this ) {
			// Each server block is indented to the current depth; at depth 2 that is 8 spaces.
			b.addXmlString(item.toXmlString(b.depth*4));
		}
		b.depth--;
		b.addLine("</servers>");
		b.depth--;
		b.addLine("</cds>");
		
		return b.toString();
	}
	
	public void saveToFileLoadedFrom() {
		if (this.mFileLoadedFrom == null) return;
		this.saveToFile(this.mFileLoadedFrom);
	}
	
	public void saveToFile(File file) {
		SbUtils.writeToFile(file, this.toXmlString());
	}
	
	public void loadFromFile(File file) {
		// The path is remembered before reading, so a later save targets this file even if the
		// read returns nothing.
		this.mFileLoadedFrom = new File(file.getAbsolutePath());
		
		String xmlString = SbUtils.readFromFile(this.mFileLoadedFrom);
		this.loadFromXmlString(xmlString);
	}

	public void loadFromXmlString(String xmlString) {
		// Clearing first means null or unparsable input leaves the list empty; ConsentText is
		// replaced only once the document parses.
		this.clear();
		
		if (xmlString == null) return;
		
		Document doc = XmlUtils.getDomElement(xmlString);
		if (doc == null) return;
		
		// Consent text
		Element elConsent = XmlUtils.getFirstElement(doc, "consent");
		if (elConsent != null) {
			this.ConsentText = MultilingualString.fromXmlElement(elConsent);
		} else {
			this.ConsentText = null;
		}
		
		Element elServers = XmlUtils.getFirstElement(doc, "servers");
		if (elServers == null) return;
		// getElementsByTagName matches server elements at any depth below servers.
		NodeList nodeList = elServers.getElementsByTagName("server");
		
		// loop through all items nodes and add to the array
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element elServer = (Element) nodeList.item(i);
			MetpexServer s = MetpexServer.serverFromElement(elServer);
			this.add(s);
		}
	}

	public void loadFromCDS() {
		// Resets the per-request state so a new download starts without leftovers from the last
		// one.
		this.httpData = null;
		this.httpData = new ByteArrayOutputStream();
		this.httpBody = null;
		this.httpRequest = null;
		
		// Prepare & Launch HttpRequest
		this.httpRequest = new HttpRequest();
		this.httpRequest.delegate = this;
		
		HttpRequestParams params = new HttpRequestParams();
		params.url = MetpexServersCDS.servicePoint;
		
		this.httpRequest.execute(params);
	}
	
	/**
	 * Example: local A and B, other B and C, with the other B's LastUpdate later than the local
	 * one, gives 1 new, 1 deleted and 1 updated; an equal timestamp is not counted as updated.
	 */
	public MetpexServerUpdateResult checkNewServers(MetpexServersCDS otherCDS) {
		MetpexServerUpdateResult result = new MetpexServerUpdateResult();
		
		// Calc # of new servers
		for (MetpexServer otherServer : otherCDS ) {
			MetpexServer localServer = this.itemWithID(otherServer.ID);
			if (localServer == null) {
				result.numOfNew++;
			}
		}

		// Calc # of deleted & updated
		for (MetpexServer localServer : this) {
			MetpexServer otherServer = otherCDS.itemWithID(localServer.ID);
			if (otherServer == null) {
				result.numOfDeleted++;
			} else if (otherServer.LastUpdate.after(localServer.LastUpdate)) {
				result.numOfUpdated++;
			}
		}
		
		return result;
	}

    @Override
	public void processHttpRequestResult(HttpRequestResult result) {
		// On success the list is replaced by the parsed body; on failure the current entries stay.
		// The delegate is told either way when one is set.
		if (result.success) {
			this.loadFromXmlString(result.httpBody);
			if (this.delegate != null)
				this.delegate.metpexServersCDSfinished(this, MetpexServersCDSListener.MetpexServersCDSDelegateFinishStatus.MetpexServersCDSDelegateFinishStatusSuccess);
		} else {
			if (this.delegate != null)
				this.delegate.metpexServersCDSfinished(this, MetpexServersCDSListener.MetpexServersCDSDelegateFinishStatus.MetpexServersCDSDelegateFinishStatusFailure);
        }
	}
}
