package net.evledex.xmlparser;

import org.xml.sax.Attributes;

/**
 * An object that SaxXmlHandler fills while it reads an XML file.
 */
public interface SaxXmlParsable {
	void handleXmlElement(String nodeName, String nodeValue);

	void handleNewChild(String xmlTagName, Object xmlChildObject);

	void handleXmlRootElement(String rootName, String rootValue);

	void handleXmlRootAttributes(Attributes attributes);

	void handleXmlReadComplete();
}
