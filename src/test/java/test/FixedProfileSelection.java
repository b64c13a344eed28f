/*
 * Picks a profile without looking at the request: init stores the set's "profile" property, and
 * selectProfile returns that value for every model, ignoring any explicitly named profile.
 */
package test;

import com.valvatia.profiles.ProfileSet;
import com.valvatia.profiles.SelectionHandlerBase;
import com.valvatia.webapp.ModelInstanceCreator;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Selects the profile named by the profile set's property "profile".
 */
public class FixedProfileSelection extends SelectionHandlerBase {

	private String profile;

	public void init(Map properties) {
		// A missing property leaves profile null, and selectProfile then returns null, as it also
		// does if called before init.
		profile = (String) properties.get("profile");
	}

	public String selectProfile(HttpServletRequest request, ProfileSet profileSet, String modelName,
			String explicitProfileName, ModelInstanceCreator modelInstanceCreator) {
		return profile;
	}
}
