/*
 * Holds one default string plus translations keyed by language code, filled either directly or
 * from an XML element's children named after a prefix. getTextForLanguage falls back to the
 * default text when no translation is stored for the requested code.
 */
package net.evledex.ultinavi.datamodels;

import java.util.HashMap;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//===============================================================================================
public class MultiLingualStrings {
    /**
     * Maps a language code to its text; putting the same code again replaces the earlier text.
     */
    private HashMap<String, String> items = new HashMap<>();
    public String text = null;

    // Constructor
    public MultiLingualStrings ( String aText ) {
        this.text = aText;
    }

    public void setTextForLanguage ( String aText, String aLanguageCode ) {
        this.items.put(aLanguageCode, aText);
    }

    public String getTextForLanguage ( String aLanguageCode ) {
        // The default is returned for unknown codes; it is null if fromXmlElement found no element
        // named exactly the prefix.
        String result = this.text;
        String t = items.get(aLanguageCode);
        if ( t != null ) result =  t;
        return result;
    }


    // Fills values from the child elements of an XML Element, given a prefix
    // i.e. for prefix=REGION -> <REGION>...</REGION> <REGION_FR>...</REGION_FR> <REGION_DU>...</REGION_DU>
    public void fromXmlElement ( Element aPoiElement, String aPrefix ) {
        // Clearing first means each call fully replaces both the default text and all
        // translations.
        this.text = null;
        this.items.clear();

        String targetElementNameLang = String.format("%s_", aPrefix); // i.e. REGION_
        int    targetElementNameLangLen = targetElementNameLang.length();
        NodeList nodes    = aPoiElement .getChildNodes();
        int      nodesLen = nodes.getLength();

        for(int i = 0; i < nodesLen; i++) {
            // Skips text, comment and other non-element children, such as whitespace between tags.
            if(nodes.item(i).getNodeType() != Element.ELEMENT_NODE){
                continue;
            }
            // Now I have a Element. Let's process using text value and element name
            Element element       = (Element)nodes.item(i);
            String elementName    = element.getTagName();
            int elementNameLen    = elementName.length();

            if ( elementName.equals(aPrefix) ) {
                this.text = new String( XmlUtils.getElementValue( element ) );
            }
            else if ( elementNameLen > targetElementNameLangLen ) {
                // The length check above drops an element named just REGION_ with no code; when a
                // name repeats, the last element wins.
                if ( elementName.startsWith( targetElementNameLang) ) {
                    String elementTranslation = elementName.substring( targetElementNameLangLen ); // i.e. "REGION_FR" --> "FR"
                    this.items.put(elementTranslation, new String( XmlUtils.getElementValue( element) ) );
                }
            }
        }
    }
}
