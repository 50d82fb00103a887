/*
 * Describes one reflected field for SaxXmlBase. It records the Field, its XML tag, its declared
 * type and a coarse category derived from that type. It also holds per-type options that
 * SaxXmlBase fills from annotations: a date format, a Boolean encoding and numeric defaults.
 */
package net.evledex.xmlparser;

import java.lang.reflect.Field;
import java.util.Date;

public class SaxXmlFieldInfo {
	public static enum ClassType {
							isUnknown,
							isString, 
							isInteger,
							isDouble,
							isDate,
							isBoolean,
							isCustomHandler
	};
	public Field										field			= null;
	public String										xmlTag			= null;
	public Class 										type			= null;
	/**
	 * Set by the constructor from the field type, and switched to isCustomHandler by SaxXmlBase
	 * when that annotation is present.
	 */
	public ClassType									isType			= ClassType.isUnknown;
	public String										dateFormat		= "yyyyMMddHHmmss";
	public Boolean										isBooleanAsInt	= false;
	public Boolean										isBooleanAsString = false;
	/**
	 * Defaults passed to the integer and double parsers; only the integer one can be changed by an
	 * annotation.
	 */
	public Integer										intDefVal		= 0;
	public Double										doubleDefVal	= (double) 0;
	
	public SaxXmlFieldInfo(){
		field = null;
		xmlTag = null;
		type = null;
	}
	public SaxXmlFieldInfo(Field _field, String _xmlTag, @SuppressWarnings("rawtypes") Class _type){
		field = _field;
		xmlTag = _xmlTag;
		type = _type;
		
		if(type.equals(String.class)) {
			isType = ClassType.isString;
		} else if(type.equals(int.class)) {
			isType = ClassType.isInteger;
		} else if(type.equals(Integer.class)) {
			isType = ClassType.isInteger;
		} else if(type.equals(double.class)) {
			isType = ClassType.isDouble;
		} else if(type.equals(Double.class)) {
			isType = ClassType.isDouble;
		} else if(type.equals(Date.class)) {
			isType = ClassType.isDate;
		} else if(type.equals(Boolean.class)) {
			isType = ClassType.isBoolean;
		} else {
			isType = ClassType.isUnknown;
		}
	}
}
