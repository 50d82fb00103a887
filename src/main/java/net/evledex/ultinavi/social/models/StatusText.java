/*
 * Holds one status message string, built either directly from a string or by reading the "text"
 * child value of an XML item element.
 */
package net.evledex.ultinavi.social.models;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class StatusText {
    public String Text;

    public StatusText() {
    	this.Text = null;
    }
    
    public StatusText(String statusTextStr) {
    	this.Text = statusTextStr;
    }

	public static StatusText fromXmlElement(Element xmlElement) {
		StatusText statusText = new StatusText();

		statusText.Text = XmlUtils.getValue(xmlElement, "text");

		return statusText;
	}
}
