package com.valvatia.profiles;

import com.valvatia.servlet.J2EEDeploymentHandler;
import com.valvatia.util.StringUtil;
import com.valvatia.webapp.engine.WebAppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reads profile sets from their files, WEB-INF/profiles/&lt;name&gt;.pset.
 */
public class ProfileSetStorageManager {

	/**
	 * @param defaultProfileName the profile that holds the entry defaults; made when the file lacks it
	 * @return a fresh copy of the profile set, or null when it does not exist
	 */
	public ProfileSet getProfileSet(String name, String defaultProfileName) {
		File file = new File(J2EEDeploymentHandler.getRootDirectory(), "profiles/" + name + ".pset");
		if (!file.isFile()) {
			return null;
		}
		Element root = WebAppUtils.readXML(file);
		ProfileSet profileSet = new ProfileSet(name, WebAppUtils.getAttribute(root, "selectionHandler"));
		for (Element e : WebAppUtils.getChildElements(root)) {
			if ("Entry".equals(e.getTagName())) {
				profileSet.addEntry(e.getAttribute("name"), WebAppUtils.getAttribute(e, "default"));
			} else if ("Property".equals(e.getTagName())) {
				profileSet.setProperty(e.getAttribute("name"), e.getTextContent());
			} else if ("Profile".equals(e.getTagName())) {
				Profile profile = new Profile(e.getAttribute("name"));
				for (String role : StringUtil.parseDelimitedList(e.getAttribute("roles"))) {
					profile.addRole(role);
				}
				for (Element value : WebAppUtils.getChildElements(e)) {
					profile.addValue(new ProfileValue(value.getAttribute("name"), value.getTextContent()));
				}
				profileSet.addProfile(profile);
			}
		}
		if (profileSet.getProfile(defaultProfileName) == null) {
			profileSet.addProfile(new Profile(defaultProfileName));
		}
		return profileSet;
	}

	/**
	 * @return the roles (segments) that the profiles of the set name
	 */
	public List<String> getSegmentsInUse(String name) {
		List<String> segments = new ArrayList<String>();
		ProfileSet profileSet = getProfileSet(name, "Default");
		if (profileSet != null) {
			for (Profile profile : profileSet.getProfiles()) {
				for (Iterator i = profile.getRoles(); i.hasNext();) {
					String role = (String) i.next();
					if (!segments.contains(role)) {
						segments.add(role);
					}
				}
			}
		}
		return segments;
	}
}
