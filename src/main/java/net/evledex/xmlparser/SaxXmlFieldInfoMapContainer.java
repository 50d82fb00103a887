package net.evledex.xmlparser;

import java.util.HashMap;

/**
 * The cached field metadata of one class, keyed by XML tag.
 */
public class SaxXmlFieldInfoMapContainer {
	public HashMap<String, SaxXmlFieldInfo> mXmlFields = new HashMap<String, SaxXmlFieldInfo>();
	public HashMap<String, SaxXmlFieldInfo> mXmlCollections = new HashMap<String, SaxXmlFieldInfo>();
	public HashMap<String, SaxXmlFieldInfo> mXmlChildObjects = new HashMap<String, SaxXmlFieldInfo>();
}
