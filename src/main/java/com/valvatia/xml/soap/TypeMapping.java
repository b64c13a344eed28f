package com.valvatia.xml.soap;

import com.valvatia.util.WrappedException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

/**
 * Maps XML schema simple types to Java classes.
 */
public class TypeMapping {

	private static final Map<String, Class> TYPES = new HashMap<String, Class>();

	static {
		TYPES.put("xsd:string", String.class);
		TYPES.put("xsd:boolean", Boolean.class);
		TYPES.put("xsd:int", Integer.class);
		TYPES.put("xsd:integer", BigInteger.class);
		TYPES.put("xsd:long", Long.class);
		TYPES.put("xsd:short", Short.class);
		TYPES.put("xsd:byte", Byte.class);
		TYPES.put("xsd:double", Double.class);
		TYPES.put("xsd:float", Float.class);
		TYPES.put("xsd:decimal", BigDecimal.class);
		TYPES.put("xsd:dateTime", Calendar.class);
	}

	/**
	 * @return the class of the type, or null for a type that is not mapped
	 */
	public static Class getClassForXSDType(String type) {
		return TYPES.get(type);
	}

	/**
	 * @return the value of the string as the class of the type; the string itself for
	 *         xsd:string and for types that are not mapped
	 */
	public static Object deserializeString(String value, String type) {
		try {
			Class c = getClassForXSDType(type);
			if (c == null || c == String.class) {
				return value;
			}
			if (c == Calendar.class) {
				return DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim()).toGregorianCalendar();
			}
			if (c == Boolean.class) {
				return Boolean.valueOf("true".equals(value.trim()) || "1".equals(value.trim()));
			}
			return c.getConstructor(String.class).newInstance(value.trim());
		} catch (Exception e) {
			throw new WrappedException(e);
		}
	}
}
