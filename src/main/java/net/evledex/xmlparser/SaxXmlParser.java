/*
 * Parses an XML file into objects described by annotations. The constructor reads the root class's
 * SaxXmlObject tag and builds a SaxXmlPath tree of expected elements. parseFile then streams the
 * file through a SaxXmlHandler that creates and fills objects along that tree. The results are
 * left in the path nodes' object fields, starting at root.object.
 */
package net.evledex.xmlparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SaxXmlParser {
	/**
	 * Set only on failure and never cleared, so check parseFile's return value rather than this
	 * field.
	 */
	public String errorMessage = null;
	public SaxXmlPath  root = null;
	private Class<? extends SaxXmlParsable> rootClass = null;
	
	public SaxXmlParser(Class<? extends SaxXmlParsable> _rootClass) {
		rootClass = _rootClass;
		buildXmlPath();
	}
	
	private void buildXmlPath() {
		if(rootClass !=null) {
			SaxXmlObject xmlObject = rootClass.getAnnotation(SaxXmlObject.class);
			if (xmlObject != null) {
				// If the root class has no SaxXmlObject annotation, root stays null and parseFile
				// fails on the first element, returning false.
				root = new SaxXmlPath(xmlObject.value(), rootClass);
				root.buildChildren();
			}
		}
	}
	
	public Boolean parseFile(File xmlFile) {
		Boolean ok = false;
		try{
	    	SAXParserFactory factory = SAXParserFactory.newInstance();
	    	SAXParser parser = factory.newSAXParser();
	    	XMLReader xr = parser.getXMLReader();
	    	// external entities are never loaded
	    	xr.setEntityResolver(new EntityResolver() {
	    		@Override
	    		public InputSource resolveEntity(String publicId, String systemId) {
	    			return new InputSource(new StringReader(""));
	    		}
	    	});
	     
	    	FileInputStream file = new FileInputStream(xmlFile);
	    	try {
	    		// A new handler per call, but the same path tree: a preset root object is filled
	    		// again, and child objects are recreated.
	    		SaxXmlHandler saxXmlHandler = new SaxXmlHandler(root);
	    		xr.setContentHandler(saxXmlHandler);
	    		xr.parse(new InputSource(file));
	    	} finally {
	    		file.close();
	    	}
	    	// Reached only when parsing and closing the file both succeed; any exception leaves ok
	    	// false.
	    	ok = true;
		} catch(Exception e) {
			errorMessage = e.getMessage();
		}
		return ok;
	}
}
