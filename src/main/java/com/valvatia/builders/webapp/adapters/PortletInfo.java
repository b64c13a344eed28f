package com.valvatia.builders.webapp.adapters;

import com.valvatia.profiles.ProfileSet;
import com.valvatia.profiles.ProfileSetStorageManager;
import com.valvatia.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * The portlet settings of a model (its &lt;PortletInfo&gt;): the models of its
 * custom edit, configure and edit-defaults pages, and the profile sets that
 * edit-defaults mode stores as defaults.
 */
public class PortletInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> attributes;

	public PortletInfo(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	private String get(String name) {
		String value = attributes.get(name);
		return StringUtil.isEmpty(value) ? null : value;
	}

	public String getCustomEditPageModel() {
		return get("customEditPageModel");
	}

	public String getCustomConfigurePageModel() {
		return get("customConfigurePageModel");
	}

	public String getCustomEditDefaultsPageModel() {
		return get("customEditDefaultsPageModel");
	}

	public Collection<ProfileSet> getExplicitEditDefaultsProfileSets() {
		return getProfileSets("explicitEditDefaultsProfileSets");
	}

	public Collection<ProfileSet> getRemappedEditDefaultsProfileSets() {
		return getProfileSets("remappedEditDefaultsProfileSets");
	}

	// the profile sets named in the attribute; those that do not exist are left out
	private Collection<ProfileSet> getProfileSets(String name) {
		Collection<ProfileSet> profileSets = new ArrayList<ProfileSet>();
		ProfileSetStorageManager storage = new ProfileSetStorageManager();
		for (String setName : StringUtil.parseDelimitedList(get(name))) {
			ProfileSet profileSet = storage.getProfileSet(setName, "Default");
			if (profileSet != null) {
				profileSets.add(profileSet);
			}
		}
		return profileSets;
	}
}
