// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.state.service;

import com.ibm.portal.state.URLFactory;
import com.ibm.portal.state.exceptions.StateException;

/** The portal state of one request: URL factory and accessor factories. */
public interface StateManagerService {

	URLFactory getURLFactory();

	/** The accessor factory of the given type (e.g. SelectionAccessorFactory.class). */
	Object getAccessorFactory(Class<?> factoryClass) throws StateException;

	void dispose();
}
