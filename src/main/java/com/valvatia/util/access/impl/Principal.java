package com.valvatia.util.access.impl;

/**
 * A principal with an id, a display name and the directory's object behind it.
 */
public class Principal implements com.valvatia.util.access.Principal {

	private final String id;
	private final Object backingObject;
	private String displayName;

	public Principal(String id, Object backingObject) {
		this.id = id;
		this.backingObject = backingObject;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Object getBackingObject() {
		return backingObject;
	}
}
