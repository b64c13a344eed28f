// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.um;

import java.util.List;
import java.util.Map;

/** The current user of a request and the attributes of principals. */
public interface PumaProfile {

	/** The request's user, or null when nobody is logged in. */
	User getCurrentUser();

	List<String> getDefinedUserAttributeNames();

	/** The values of the named attributes that the principal has. */
	Map<String, Object> getAttributes(Principal principal, List<String> attributeNames);

	/** The principal's unique identifier (a distinguished name). */
	String getIdentifier(Principal principal);
}
