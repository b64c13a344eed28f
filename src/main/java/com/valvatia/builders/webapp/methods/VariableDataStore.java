package com.valvatia.builders.webapp.methods;

import com.valvatia.webapp.WebAppAccess;

/**
 * Storage of shared variables, outside the model instance.
 */
public interface VariableDataStore {

	Object getValue(WebAppAccess wa, String attributeName);

	void setValue(WebAppAccess wa, String attributeName, Object value);

	void setContext(WebAppAccess wa, Object context);
}
