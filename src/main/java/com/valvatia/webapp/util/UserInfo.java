package com.valvatia.webapp.util;

import java.util.Iterator;

/**
 * Information about the user of a request.
 */
public interface UserInfo {

	/**
	 * The ID of the user the information was made for.
	 */
	String getUserID();

	Iterator<String> getKnownAttributeNames();

	/**
	 * Gives null for an attribute the user has no value for, as mail in the tests.
	 */
	Object getAttribute(String key);
}
