/*
 * Lets the SAX handler fill a list directly. handleNewChild appends each finished child's object,
 * and the opening element's attributes are kept in xmlAttributes. Element text, root text and
 * completion do nothing unless a subclass overrides them.
 */
package net.evledex.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

public class SaxXmlCollectionBase<T extends SaxXmlBase> extends ArrayList<T> implements SaxXmlParsable {
	private static final long serialVersionUID = -2662798022830298831L;
	
	final public HashMap<String, String> xmlAttributes = new HashMap<String, String>();	

	@Override
     public void handleXmlElement(String nodeName, String nodeValue) {
		// override
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleNewChild(String xmlTagName, Object xmlChildObject) {
		// The cast is unchecked because of generic erasure, so the list stores whatever object the
		// handler passes; the tag name is not used.
		this.add((T) xmlChildObject);
	}

	@Override
	public void handleXmlRootElement(String rootName, String rootValue) {
		// override
	}
	
	@Override
	public void handleXmlRootAttributes(Attributes attributes) {
		// Replaces the previous attributes; an exception mid-loop leaves only the pairs read so
		// far.
		xmlAttributes.clear();
		
		try {
			int ln = attributes.getLength();
			for(int i = 0; i < ln; i++) {
				String key = attributes.getQName(i);
				String value = attributes.getValue(i);
				xmlAttributes.put(key, value);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void handleXmlReadComplete() {
		// override
	}
}
