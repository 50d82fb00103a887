/*
 * Base class for objects filled by the SAX handler through reflection. On first use per runtime
 * class, the annotated declared fields are scanned into a shared cache. Three kinds of member are
 * recorded: simple tagged fields, collection-typed fields and included child objects.
 * handleXmlElement then converts element text into a cached field. handleNewChild stores finished
 * child objects in the matching field. Subclasses can override the empty hooks to see unregistered
 * elements, root text, completion and collection assignment.
 */
package net.evledex.xmlparser;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

import net.evledex.ultinavi.classes.SbUtils;

import org.xml.sax.Attributes;

public class SaxXmlBase implements SaxXmlParsable {
	/**
	 * Filled by handleXmlRootAttributes with the opening element's attributes, keyed by qualified
	 * name.
	 */
	final public HashMap<String, String> xmlAttributes = new HashMap<String, String>();
	
	/**
	 * Shared by all instances and keyed by runtime class, so each class is scanned once.
	 */
	private static HashMap<Class, SaxXmlFieldInfoMapContainer>				mFieldsInfo	= new HashMap<Class, SaxXmlFieldInfoMapContainer>();   
       
    @SuppressWarnings("rawtypes")
	protected Boolean previewAllXmlFields() {
    	return false;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private void initXmlFields() {
    	// The container is stored before its maps are filled, so the scan runs only once per
    	// class. Only fields declared directly on the runtime class are seen, not inherited ones.
    	if(!mFieldsInfo.containsKey(getClass())) {
			Log.i("initXmlFields", getClass().getName());

    		SaxXmlFieldInfoMapContainer fieldsInfo = new SaxXmlFieldInfoMapContainer();
    		mFieldsInfo.put(getClass(), fieldsInfo);
    		
			for (Field field: getClass().getDeclaredFields()){
				SaxXmlTag tag = field.getAnnotation(SaxXmlTag.class);
				if (tag != null && tag.value() != null) {
					SaxXmlFieldInfo fi = new SaxXmlFieldInfo(field, tag.value(), field.getType());
					fieldsInfo.mXmlFields.put(tag.value(), fi);
					
					// Type-specific options are read from extra annotations: an integer default, a
					// date format, or how a Boolean is written.
					switch(fi.isType) {
						case isInteger:  {
							SaxXmlIntDefault defval = field.getAnnotation(SaxXmlIntDefault.class);
							if(defval != null)
								fi.intDefVal = defval.value();
							break;
						}
						
						case isDate:  {
							SaxXmlDateFormat dtFormat = field.getAnnotation(SaxXmlDateFormat.class);
							if(dtFormat != null && dtFormat.value() != null) {
								fi.dateFormat = dtFormat.value();
							}
							break;
						}	
													
						case isBoolean: {
							SaxXmlBooleanAsInt ba1 = field.getAnnotation(SaxXmlBooleanAsInt.class);
							if(ba1 != null) fi.isBooleanAsInt = true;

							SaxXmlBooleanAsString ba2 = field.getAnnotation(SaxXmlBooleanAsString.class);
							if(ba2 != null) fi.isBooleanAsString = true;
							break;
						}
						
						default: {
							SaxXmlCustomHandler customXmlFieldHandler = field.getAnnotation(SaxXmlCustomHandler.class);
							if(customXmlFieldHandler != null) {
								// In the default branch, which covers String, Double and unmapped
								// types, a SaxXmlCustomHandler annotation reroutes the field's
								// values to setValueFromXml.
								fi.isType = SaxXmlFieldInfo.ClassType.isCustomHandler;
							}
						}
					}
				}

				SaxXmlObject xmlObject = field.getType().getAnnotation(SaxXmlObject.class);
				if (xmlObject != null && xmlObject.value() != null) {
					// A collection field is keyed by the tag in its type's SaxXmlObject
					// annotation, not by any tag on the field.
					if(SaxXmlCollectionBase.class.isAssignableFrom(field.getType())) {
						SaxXmlFieldInfo fi = new SaxXmlFieldInfo(field, xmlObject.value(), field.getType());				
						fieldsInfo.mXmlCollections.put(xmlObject.value(), fi);
					}
				}		
				
				SaxXmlInclude xmlInclude = field.getAnnotation(SaxXmlInclude.class);
				if (xmlInclude != null) {
					tag = field.getAnnotation(SaxXmlTag.class);
					if (tag != null) {
						SaxXmlFieldInfo fi = new SaxXmlFieldInfo(field, tag.value(), field.getType());				
						// An included child object is keyed by the field's own SaxXmlTag value.
						fieldsInfo.mXmlChildObjects.put(tag.value(), fi);				
					}
				}
				}
    	}
    }
    
    @Override
	public void handleXmlElement(String nodeName, String nodeValue) {
		initXmlFields();
		
		// Fields are looked up by element name in the per-class cache.
		SaxXmlFieldInfoMapContainer fieldsInfo = mFieldsInfo.get(getClass());
		if(fieldsInfo == null) return;

		SaxXmlFieldInfo fi = fieldsInfo.mXmlFields.get(nodeName);
		if(fi != null) {
			try {
				if(fi.isType == SaxXmlFieldInfo.ClassType.isString) {
					fi.field.set(this, nodeValue);
				} else if(fi.isType == SaxXmlFieldInfo.ClassType.isInteger) {
					// Uses the field's integer default, 0 unless SaxXmlIntDefault sets one.
					int val = SbUtils.parseInteger(nodeValue, fi.intDefVal);
					fi.field.set(this, val);
				} else if(fi.isType == SaxXmlFieldInfo.ClassType.isDouble) {
					double val = SbUtils.parseDouble(nodeValue, fi.doubleDefVal);
					fi.field.set(this, val);							
				} else if(fi.isType == SaxXmlFieldInfo.ClassType.isDate) {
					// Falls back to yyyyMMddHHmmss when no format is set.
					Date val = SbUtils.parseDate(nodeValue, fi.dateFormat != null ? fi.dateFormat : "yyyyMMddHHmmss");
					fi.field.set(this, val);							
				} else if(fi.isType == SaxXmlFieldInfo.ClassType.isBoolean) {
					// A Boolean field with neither encoding annotation is left unchanged. The
					// string form compares the text with "true".
					if(fi.isBooleanAsInt) {
						boolean val = SbUtils.parseBooleanFromInteger(nodeValue, false);
						fi.field.set(this, val);
					} else if(fi.isBooleanAsString) {
						boolean val = SbUtils.parseBooleanFromString(nodeValue, "true", false);
						fi.field.set(this, val);
					}
				} else if(fi.isType == SaxXmlFieldInfo.ClassType.isCustomHandler) {
					// Reflection errors below are swallowed, leaving the field as it was.
					setValueFromXml(nodeName, nodeValue);
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		} else if(previewAllXmlFields()) {
			// Reached only for names with no registered field, and only when previewAllXmlFields
			// returns true.
			setValueFromXml(nodeName, nodeValue);
		}
	}

	public void setValueFromXml(String xmlTag, String value) {
		// This function should be implemented in the subclass of SaxXmlBase
		// that want to parse or preview all xml fields not registered
		// with the SaxXmlTag annotation
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void handleNewChild(String xmlTagName, Object xmlChildObject) {
		// A tag found in both the collection map and the child-object map is assigned twice; only
		// collection assignments trigger onCollectionSetByXmlParser.
		initXmlFields();
        
		SaxXmlFieldInfoMapContainer fieldsInfo = mFieldsInfo.get(getClass());
		if(fieldsInfo == null) return;
		
		SaxXmlFieldInfo fi = fieldsInfo.mXmlCollections.get(xmlTagName);
		if(fi != null) {
			try {
				fi.field.set(this, xmlChildObject);
				onCollectionSetByXmlParser(xmlTagName, xmlChildObject);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			}
		}
		
		fi = fieldsInfo.mXmlChildObjects.get(xmlTagName);
		if(fi != null) {
				try {
					fi.field.set(this, xmlChildObject);
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
			}
		}
	}

	@Override
	public void handleXmlRootElement(String rootName, String rootValue) {
		// override
	}
	
	@Override
	public void handleXmlRootAttributes(Attributes attributes) {
		// Replaces the previous attributes. An exception part way through leaves only the pairs
		// read so far.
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
		// to be overridden by subclasses
	}
	
	/**
	 * Called after a collection field has been assigned from a parsed child, with that tag and
	 * object.
	 */
	public void onCollectionSetByXmlParser(String xmlTagName, @SuppressWarnings("rawtypes") Object xmlChildObject) {
		// to be overridden by subclasses
	}
}
