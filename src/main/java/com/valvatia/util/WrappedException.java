package com.valvatia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Unchecked exception that wraps another throwable or carries a message, with
 * named properties for the catcher.
 */
public class WrappedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> properties = new HashMap<String, Object>();

	public WrappedException(Throwable cause) {
		super(cause);
	}

	public WrappedException(String message) {
		super(message);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
