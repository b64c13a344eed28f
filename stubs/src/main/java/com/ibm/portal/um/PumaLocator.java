// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.um;

import java.util.List;

/** Finds users and groups. Attribute values may hold '*' as a wildcard. */
public interface PumaLocator {

	User findUserByIdentifier(String identifier);

	Group findGroupByIdentifier(String identifier);

	/** The groups the principal belongs to; with nested, also the groups those groups belong to. */
	List<Group> findGroupsByPrincipal(Principal principal, boolean nested);

	/** The group's members (users and groups); with nested, also the members of member groups. */
	List<Principal> findMembersByGroup(Group group, boolean nested);

	List<User> findUsersByAttribute(String attributeName, String value);

	List<Group> findGroupsByAttribute(String attributeName, String value);
}
