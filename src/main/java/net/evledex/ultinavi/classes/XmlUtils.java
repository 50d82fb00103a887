/*
 * Static helpers for reading and writing XML through the standard DOM API. getDomElement parses a
 * string into a Document and returns null instead of throwing when parsing fails. The lookup
 * helpers find elements by tag name and read their first text or CDATA content, falling back to an
 * empty string or null when nothing matches. sanitizeForXML and desanitizeFromXML escape and
 * unescape the five predefined XML entities with plain string replacements.
 */
package net.evledex.ultinavi.classes;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
	
	/**
     * Returns the XML DOM Document.
     */
	public static Document getDomElement(String xml) {
        Document doc = null;
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Turns off expansion of external general and parameter entities; if the first call
        // throws, the second is skipped and parsing goes on with the factory defaults.
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final ParserConfigurationException e) {
            // Parser does not support these features
        }
 
        try {
            final DocumentBuilder db = dbf.newDocumentBuilder();
 
            final InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
 
        } catch (final ParserConfigurationException e) {
            // Each failure is logged and becomes null, so callers must check the result before
            // using it.
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (final SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (final IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
 
        return doc;
    }
	
	/**
	 * Returns the first direct child that is a text or CDATA node, or an empty string for a null
	 * node or one without such a child; for <a> <![CDATA[x]]></a> the leading whitespace text node
	 * comes first, so the result is a single space.
	 */
	public static String getElementValue(final Node elem) {
        Node child;
        if (elem != null) {
            if (elem.hasChildNodes()) {
                for(child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                    child.getNodeType();
                    if(child.getNodeType() == Node.TEXT_NODE){
                        return child.getNodeValue();
                    }
                    if(child.getNodeType() == Node.CDATA_SECTION_NODE){
                        return ((CDATASection) child).getData();
                    }
                }
            }
        }
        return "";
    }
	
	public static String getChildValue(Element item, String name) {
		
        // Looks only at direct children and ignores case, so <Name> matches "name"; returns null,
        // not an empty string, when no child matches.
        final NodeList children = item.getChildNodes();
        final int size = children.getLength();
        for (int i = 0; i < size; i++) {
            final Node child = children.item(i);
            
            if (child.getNodeType() == Element.ELEMENT_NODE) {
                final Element element = (Element) child;
                if (element.getTagName().equalsIgnoreCase(name)) {
                    return getElementValue(element);
                }
            }
        }
        return null;
    }
	
	public static String getValue(final Element item, final String name) {
        // Unlike getChildValue, this searches all descendants with an exact tag match; with no
        // match item(0) is null and the result is an empty string.
        final NodeList nodes = item.getElementsByTagName(name);
        return getElementValue(nodes.item(0));
    }
	
	//This method returns the (first) Element in the given document with the given element name.
	public static Element getFirstElement(Document xmlDoc, String elementName) {
		// The search covers the whole document in document order, so the first match can be at any
		// depth.
		NodeList roots = xmlDoc.getElementsByTagName(elementName);
		
		if (roots.getLength() >= 1) {
		    return (Element) roots.item(0);
		}
		return null;
	}
	
	public static Element getFirstElement(Element rootElement, String elementName) {
		final NodeList roots = rootElement.getElementsByTagName(elementName);
		
		if (roots.getLength() >= 1) {
		    return (Element) roots.item(0);
		}
		return null;
	}
	
	//This method returns all the Elements with the given element name inside the
	//first container element with the given container name.
	public static NodeList getElementsInPath(Element rootElement, String containerElementName, String elementName) {
	    // Only the first container is used, and elements in later containers are ignored. The
	    // result is null when no container exists, but an empty list when the container has no
	    // matching elements.
	    NodeList roots = rootElement.getElementsByTagName(containerElementName);
	    if (roots.getLength() >= 1) {
	        roots = (((Element)roots.item(0)).getElementsByTagName(elementName));
	        
	        return roots;
	    }
	   return null;
	}
	
	//This method sanitizes a string for inclusion in XML by replacing the
	//following characters with their respective entity codes:
	//
	//    " -> &quot;
	//    & -> &amp;
	//    ' -> &apos;
	//    < -> &lt;
	//    > -> &gt; 
	public static String sanitizeForXML(final String aStr) {
	    if(aStr == null) {    
	        return "";
	    }

	    // & must be replaced first; otherwise the & of each entity added later would be escaped
	    // again, turning < into &amp;lt; instead of &lt;.
	    final String[] oldList = {"&", "\"", "'", "<", ">"};
	    final String[] newList = {"&amp;", "&quot;", "&apos;", "&lt;", "&gt;"};
	    
	    String str = aStr;
	    for (int i = 0; i < oldList.length; i++) {
	        String oldStr =  oldList[i];
	        String newStr = newList[i];
	        str = str.replace(oldStr, newStr);
	    }
	    return str;
	}

	//This method de-sanitizes a string by replacing the following entity codes with their respective characters:
	//
	//    &quot; -> "
	//    &amp;  -> &
	//    &apos; -> '
	//    &lt;   -> <
	//    &gt;   -> >
	public static String desanitizeFromXML(final String aStr) {
	    if(aStr == null) {    
	        return "";
	    }

	    // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
	    final String[] oldList = {"\"", "'", "<", ">", "&"};
	    final String[] newList = {"&quot;", "&apos;", "&lt;", "&gt;", "&amp;"};

	    String str2Deco = aStr;
	    for (int i = 0; i < oldList.length; i++) {
	        String oldStr =  oldList[i];
	        String newStr = newList[i];
	        // Each pair is applied in reverse: the entity from newList is replaced by its
	        // character from oldList.
	        str2Deco = str2Deco.replace(newStr, oldStr);
	    }
	    return str2Deco;
	}
}
