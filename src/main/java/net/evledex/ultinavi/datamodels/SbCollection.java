/*
 * Generic list base class that loads and saves its items as XML. Subclasses supply three hooks:
 * the root element name, the item element name and the factory for items. loadFromXmlString finds
 * the root and hands it to loadFromXmlElement, which replaces the contents. saveToFile writes the
 * same shape back, with each item writing its own fields.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SbCollection<T extends SbCollectionItem> extends ArrayList<T> {
	private static final long serialVersionUID = 3422293328625508969L;


	public void empty() {
		this.clear();
	}

	public int count() {
		return this.size();
	}

	public T itemAt(int theIndex) {
		if ((theIndex<0) || (theIndex >= this.size())) {
			return null;
		}
		return this.get(theIndex);
	}



	/**
	 * Subclasses override this; the default null makes the loader skip every element.
	 */
	protected T newItemFromXmlElement(Element el) {
		// VIRTUAL
		return null;
	}

	/**
	 * With the default empty name, neither loading nor saving produces usable elements until a
	 * subclass overrides it.
	 */
	protected String xmlItemElementName() {
		// VIRTUAL
		return "";
	}

	protected String xmlRootElementName() {
		// VIRTUAL
		return "";
	}


	public Boolean loadFromXmlString(String inputXmlData) {
		if (inputXmlData==null) return false;
		Document dom = XmlUtils.getDomElement(inputXmlData);
		if (dom==null) return false;

		Element rootEl = XmlUtils.getFirstElement(dom, xmlRootElementName());
		if (rootEl==null) return false;

		return loadFromXmlElement(rootEl);
	}

	public Boolean loadFromXmlElement(Element rootEl) {
		// Clears first, so a load replaces the contents rather than appending to them.
		this.empty();
		
		NodeList items = rootEl.getElementsByTagName(xmlItemElementName());
		for (int i = 0, count = items.getLength(); i < count; i++) {
			Element elem = (Element) items.item(i);
			T newSec = newItemFromXmlElement(elem);
			if (newSec!=null) {
				add(newSec);
			}
		}
		
		return true;
	}


	/**
	 * The Boolean result is dropped, so a failed read leaves no sign other than the collection's
	 * contents.
	 */
	public void loadFromFile(String theFileName) {
		String strData = SbUtils.readFileToString(theFileName);
		loadFromXmlString(strData);
	}


	public void saveToFile(String theFileName) {
		SBXmlBuilder xb = new SBXmlBuilder();

		xb.addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xb.addLine("<" + xmlRootElementName() + ">");
		// depth is raised around nested content and lowered in matching pairs, so each item's
		// lines sit one level inside the root.
		xb.depth++;

		for (T element : this) {
			xb.addLine("<" + xmlItemElementName() + ">");
			xb.depth++;

			element.toXmlBuilder(xb);

			xb.depth--;
			xb.addLine("</" + xmlItemElementName() + ">");
		}

		xb.depth--;
		xb.addLine("</" + xmlRootElementName() + ">");
		
		SbUtils.writeToFile(theFileName, xb.toString());
	}

}
