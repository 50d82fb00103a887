/*
 * Keeps a default text plus translations keyed by language code, and picks the one for a given or
 * user language, falling back to the default text. It is filled either by SaxXmlBase callbacks or
 * by the static DOM readers. In the callbacks, the root value becomes the text and each child tag
 * name becomes a language code; the DOM readers take translations from the first translate
 * element.
 */
package net.evledex.ultinavi.classes;

import java.util.HashMap;
import java.util.Map;

import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SaxXmlObject("MultilingualString")
public class MultilingualString extends SaxXmlBase {

	private String mText = null;
	/**
	 * Maps language code to text; it is public, so other code can read and change it directly, as
	 * copyTextsFrom does on another instance.
	 */
	public HashMap<String, String> translations = new HashMap<String, String>();
	
	
	@Override
	protected Boolean previewAllXmlFields() {
		return true;
	}
	
	/**
	 * Each child tag is taken as a language code and its value as the translation, so a repeated
	 * tag replaces the earlier one.
	 */
	@Override
	public void setValueFromXml(String tagName, String tagValue) {
		// Translate
		this.addTranslation(tagValue, tagName);
	}
	
	/**
	 * Clearing first drops translations left from earlier content before the new root text is set.
	 */
	@Override
	public void handleXmlRootElement(String tagName, String tagValue) {
		// Text
		translations.clear();
		this.setText(tagValue);
	}
	
	
	
	// Init
	//----------------------------------------
	public MultilingualString() {}
	public MultilingualString(String aText) {
		setText(aText);
	}
	
	
	// Methods
	//----------------------------------------
	
	public String getText() { return mText; }
	public void setText(String aText) { 
		// Formatting with %s turns a null argument into the text null rather than storing null.
		mText = String.format("%s", aText);
	}
	
	/**
	 * A null code, or a code with no entry, falls back to the default text, which is null only if
	 * setText was never called.
	 */
	public String getTranslation(String langID) {
		String r =null;
		if (langID != null) r = translations.get(langID);
		if (r == null) r = mText;
		return r;
	}
	
	public String getTextInUserLanguage() {
		return getTranslation(UserSettings.langageCodeString());
	}
	
	/**
	 * A put replaces any earlier translation for the same code, and a null text is stored as the
	 * text null.
	 */
	public void addTranslation(String aText, String langID) {
		translations.put(langID, String.format("%s", aText));
	}
	
	public String description() {
		// Shows the default text and the translation count, e.g. Hello [+2].
		return( String.format("%s [+%d]", 
				mText, translations.size()) );
	}
	
	/**
	 * Merges rather than replaces: translations already here stay unless the other string has the
	 * same code, in which case its text wins.
	 */
	public void copyTextsFrom(MultilingualString otherString) {
		setText(otherString.getText());
		for (Map.Entry<String, String> entry : otherString.translations.entrySet()) {
			addTranslation(entry.getValue(), entry.getKey());
	    }
	}
	
	// Xml de/serialization
	//-------------------------------------
	
	static public MultilingualString fromXmlString(String xmlString) {
		// XML Parse
		//---------------------------------------------------------------------
		Document doc = XmlUtils.getDomElement(xmlString);
		// Returns null when the XML can't be turned into a document, or when the document has no
		// child nodes.
		if (doc == null) return null;
		
		// Parse the rootNode and take care of multilingual strings translations
		NodeList nodes = doc.getChildNodes();
		if (nodes.getLength() == 0) return null;
		
		MultilingualString obj = new MultilingualString();
		// Only the document element is read.
		Node node0 = doc.getDocumentElement();
		
		// Hands the document element to fromXmlElement, which builds and returns the result.
		obj = MultilingualString.fromXmlElement((Element) node0);
		
		return( obj );
	}
	
	static public MultilingualString fromXmlElement(Element rootNode) {
		
		MultilingualString r = new MultilingualString();
		String elemValue;
		Node node;
		
		// The root element's value becomes the default text.
		r.setText(XmlUtils.getElementValue(rootNode));
		
		// Get translations
		Node translations = XmlUtils.getFirstElement(rootNode, "translate");
		// Only the first translate element is read; without one, the result has just the default
		// text.
		if ( (translations != null) && translations.hasChildNodes() ) {
			
			for (node = translations.getFirstChild() ; node != null ; node = node.getNextSibling() ) {
				// Text, comment and other non-element children are skipped, so whitespace between
				// tags is ignored.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					int _nodeType = eElement.getNodeType();
					String langID = eElement.getNodeName();
					
					elemValue = XmlUtils.getElementValue(eElement);
					// The element name is used as the language code, e.g. a child named de adds an
					// entry under de.
					r.addTranslation(elemValue, langID);
				}
			}
		}
		
		return( r );
	}
}
