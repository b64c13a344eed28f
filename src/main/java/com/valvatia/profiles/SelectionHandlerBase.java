package com.valvatia.profiles;

import com.valvatia.appserver.log4j.LogCategory;
import com.valvatia.webapp.ModelInstanceCreator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the profile selection handlers, which pick the profile of a profile set for a request.
 */
public abstract class SelectionHandlerBase {

	protected ProfileSetStorageManager profileStorageManager = new ProfileSetStorageManager();

	/**
	 * Takes the properties of the profile set.
	 */
	public void init(Map properties) {
	}

	/**
	 * @return the name of the profile of the set for the request
	 */
	public abstract String selectProfile(HttpServletRequest request, ProfileSet profileSet, String modelName,
			String explicitProfileName, ModelInstanceCreator modelInstanceCreator);

	protected void logSelectionRequest(LogCategory logger, String user, ProfileSet profileSet, String modelName,
			String explicitProfileName) {
		logger.debug("Selecting a profile of " + profileSet.getName() + " for user " + user + ", model "
				+ modelName + ", explicit profile " + explicitProfileName);
	}

	protected void logRoles(LogCategory logger, String user, String kind, List roles) {
		logger.debug("User " + user + " has " + kind + " " + roles);
	}

	/**
	 * @return true if the set has the explicit profile
	 */
	protected boolean validateExplicitProfile(HttpServletRequest request, String explicitProfileName,
			ProfileSet profileSet, ModelInstanceCreator modelInstanceCreator) {
		return explicitProfileName != null && profileSet.getProfile(explicitProfileName) != null;
	}

	/**
	 * @return the first profile of the set whose roles hold one of the segments, else Default
	 */
	protected String getProfileBySegment(String profileSetName, Iterator segments) {
		List<Object> list = new ArrayList<Object>();
		while (segments.hasNext()) {
			list.add(segments.next());
		}
		ProfileSet profileSet = profileStorageManager.getProfileSet(profileSetName, "Default");
		for (Profile profile : profileSet.getProfiles()) {
			for (Iterator roles = profile.getRoles(); roles.hasNext();) {
				if (list.contains(roles.next())) {
					return profile.getName();
				}
			}
		}
		return "Default";
	}
}
