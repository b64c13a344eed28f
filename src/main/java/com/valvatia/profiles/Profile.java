/*
 * Keeps roles in a list in insertion order, and values in a map keyed by each value's name, also
 * in insertion order. ProfileSet fills in the values a profile lacks from its entry defaults.
 */
package com.valvatia.profiles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A profile of a profile set: the roles (segments) it is for and its entry values.
 */
public class Profile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<String> roles = new ArrayList<String>();
	private final Map<String, ProfileValue> values = new LinkedHashMap<String, ProfileValue>();

	public Profile(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Iterator getRoles() {
		return roles.iterator();
	}

	public void addRole(String role) {
		// Duplicates are kept, so adding the same role twice lists it twice.
		roles.add(role);
	}

	public ProfileValue getValue(String name) {
		return values.get(name);
	}

	public void addValue(ProfileValue value) {
		// A second value with the same name replaces the first but keeps the first one's place in
		// the order.
		values.put(value.getName(), value);
	}
}
