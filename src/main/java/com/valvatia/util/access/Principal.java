package com.valvatia.util.access;

/**
 * A user or group of a directory.
 */
public interface Principal {

	/**
	 * @return the directory's own object for this principal
	 */
	Object getBackingObject();
}
