package com.valvatia.methods.adapters.events;

import com.valvatia.webapp.WebAppAccess;

/**
 * Publishes model values as portlet events or property broker properties.
 */
public abstract class PropertyBrokerManager {

	public abstract boolean areWiresActive(String propertyName);

	/**
	 * @return whether the named property of the namespace is wired; by default as areWiresActive(propertyName)
	 */
	public boolean areWiresActive(String namespace, String propertyName) {
		return areWiresActive(propertyName);
	}

	public abstract void setEvent(WebAppAccess wa, String name, String namespace, Object value);
}
