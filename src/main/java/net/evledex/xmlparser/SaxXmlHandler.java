/*
 * SAX content handler that walks a SaxXmlPath tree alongside the document. An element matching the
 * root, or a child of the current path node, opens a level and gets a fresh object of the node's
 * class. Any other element closing inside that level is passed as name and text to the level's
 * object. When a level's own element closes, its object is handed to the parent's object, told
 * reading is complete, and the walk moves back up.
 */
package net.evledex.xmlparser;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlHandler extends DefaultHandler {
	public  SaxXmlPath  root = null;
	/**
	 * Null until the root element is seen, and again after it closes; elements outside the root
	 * are ignored.
	 */
	public  SaxXmlPath  curLevel = null;
	String elementName = null;
	String elementValue = null;
	Boolean elementOn=false;
	/**
	 * True only while the most recently opened element started a path level; it routes that
	 * element's text to handleXmlRootElement.
	 */
	Boolean changedLevel=false;
	
    public static void debug(String msg, Object... tokens) {
    }	
	
	public SaxXmlHandler(SaxXmlPath rootPath) {
		root = rootPath;
	}
	
	@Override
	public void startElement(	String uri,
								String localName,
								String qName,
								Attributes attributes)
        throws SAXException {
		elementOn=true;
		elementName=qName;
		elementValue=null;

		if(qName.equals("key")) {
			Log.i("TTT", String.format("%d", 123));
		}
		
		changedLevel = false;
		
		// Below a level, only tags registered as children of the current node descend; others stay
		// in the current level.
		if (curLevel == null){
			if(qName.equals(root.tagName)) {
				curLevel = root;
				changedLevel = true;
			}
		} else {
			SaxXmlPath t = curLevel.getChild(qName);
			if(t != null) {
				curLevel = t;
				changedLevel = true;
			}
		}
		
		if(changedLevel) {
			try {
				// The root object is reused if the caller set one beforehand; every other level
				// gets a new instance per element. Attributes are delivered only to newly created
				// objects.
				if(curLevel != root || curLevel.object == null) {
					curLevel.object = curLevel.objectClass.newInstance();
					curLevel.object.handleXmlRootAttributes(attributes);
				}
			} catch (InstantiationException e) {
				throw new SAXException(e);
			} catch (IllegalAccessException e) {
				throw new SAXException(e);
			}
		}
	}
	
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
		elementOn = false;
		if(curLevel != null) {
        	// Unregistered elements are flattened onto the current object. For
        	// <a><b><c>x</c></b></a> with only a on the path, closing c sends ("c","x") and
        	// closing b sends ("b", null), because the text is reset after each end tag.
        	if (qName.equals(curLevel.tagName)) {
        		if(curLevel.parent != null){
            		curLevel.parent.object.handleNewChild(qName, curLevel.object );
        		}
        		
        		if(curLevel.object != null) {
        			curLevel.object.handleXmlReadComplete();
        		}

        		// Moving to the parent after the root closes sets curLevel back to null.
        		curLevel = curLevel.parent;
            	
        	} else {
        		if(curLevel.object != null) {
            		curLevel.object.handleXmlElement(qName, elementValue);
        		}
        	}
        }
      	elementName=null;
		elementValue=null;
    }
    
    public void characters(char ch[], int start, int length)
            throws SAXException {
		if(elementOn) {
			if(elementValue != null) {
				// SAX may split text into several chunks, so they are joined. Text after a nested
				// end tag is dropped because elementOn is then false.
				elementValue += new String(ch, start, length);
			} else {
				elementValue = new String(ch, start, length);				
			}
			// Called once per chunk with the text gathered so far, so a split text reaches
			// handleXmlRootElement more than once.
			if(changedLevel) {
				if( curLevel.object != null) {
					  curLevel.object.handleXmlRootElement(elementName, elementValue);
				}
			}
		}
	}
}
