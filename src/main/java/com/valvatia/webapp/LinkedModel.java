/*
 * Pairs a link name with the model it refers to and carries a free-form property map. Setting a
 * name again replaces its value, and an unknown name reads as null.
 */
package com.valvatia.webapp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A model linked into another one, with an instance of its own.
 */
public class LinkedModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String model;
	/**
	 * Serializing a LinkedModel needs every stored value to be Serializable.
	 */
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public LinkedModel(String name, String model) {
		this.name = name;
		this.model = model;
	}

	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
