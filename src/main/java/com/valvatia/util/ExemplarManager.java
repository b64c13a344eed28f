package com.valvatia.util;

/**
 * Makes instances of classes named in configuration.
 */
public class ExemplarManager {

	/**
	 * @return a new instance of the named class, made with its public no-argument constructor
	 */
	public static Object getClassInstance(String className) {
		try {
			return Class.forName(className, true, ExemplarManager.class.getClassLoader()).newInstance();
		} catch (Exception e) {
			throw new WrappedException(e);
		}
	}
}
