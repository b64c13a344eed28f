package com.valvatia.webapp;

import java.io.Serializable;

/**
 * A model variable: its default value, the profile entry ("Set/entry") it is bound
 * to, and whether it is shared through the request's VariableDataStore.
 */
public class Variable implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final Object value;
	private final String profile;
	private final boolean shared;

	public Variable(String name, Object value, String profile, boolean shared) {
		this.name = name;
		this.value = value;
		this.profile = profile;
		this.shared = shared;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public String getProfile() {
		return profile;
	}

	public boolean isShared() {
		return shared;
	}
}
