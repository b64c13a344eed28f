package com.valvatia.profiles;

import com.valvatia.util.ExemplarManager;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A profile set: its entries with their default values, its profiles, and the
 * selection handler that picks a profile for a request.
 */
public class ProfileSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String selectionHandler;
	private final Map<String, String> entries = new LinkedHashMap<String, String>();
	private final Map<String, Profile> profiles = new LinkedHashMap<String, Profile>();
	private final Map<String, String> properties = new HashMap<String, String>();

	public ProfileSet(String name, String selectionHandler) {
		this.name = name;
		this.selectionHandler = selectionHandler;
	}

	public String getName() {
		return name;
	}

	public void addEntry(String name, String defaultValue) {
		entries.put(name, defaultValue);
	}

	public Profile getProfile(String name) {
		return profiles.get(name);
	}

	public Collection<Profile> getProfiles() {
		return profiles.values();
	}

	public void addProfile(Profile profile) {
		profiles.put(profile.getName(), profile);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * Fills each profile's missing values from the entry defaults.
	 */
	public void calculateProfileValues() {
		for (Profile profile : profiles.values()) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				if (profile.getValue(entry.getKey()) == null) {
					profile.addValue(new ProfileValue(entry.getKey(), entry.getValue()));
				}
			}
		}
	}

	/**
	 * @return the set's selection handler, initialised with the set's properties; null when none is declared
	 */
	public SelectionHandlerBase getSelectionHandler() {
		if (selectionHandler == null) {
			return null;
		}
		SelectionHandlerBase handler = (SelectionHandlerBase) ExemplarManager.getClassInstance(selectionHandler);
		handler.init(properties);
		return handler;
	}
}
