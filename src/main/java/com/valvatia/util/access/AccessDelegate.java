package com.valvatia.util.access;

import com.valvatia.BSConfig;
import com.valvatia.util.ExemplarManager;

import java.util.List;
import java.util.Map;

/**
 * Access to the users and groups of a directory.
 */
public interface AccessDelegate {

	/**
	 * Property naming the AccessDelegate class that models use.
	 */
	String ACCESS_DELEGATE_PROPERTY = "valvatia.accessDelegate";

	Map getAttributes(Principal principal, List attributeNames);

	List getUserAttributeNames();

	User getCurrentUser();

	String getCurrentUserID();

	boolean isUserInGroup(String userName, String groupName);

	List getGroups(String userName);

	List getGroupMembers(String groupName, boolean nested);

	List getGroups();

	List findGroupsByAttribute(String attribute, String value);

	List getUsers();

	List findUsersByAttribute(String attribute, String value);

	boolean areNamesCaseSensitive();

	/**
	 * Reader for models.
	 * @return the AccessDelegate named by the property, or null when none is named
	 */
	static AccessDelegate getInstance() {
		String className = BSConfig.getProperty(ACCESS_DELEGATE_PROPERTY);
		return className == null ? null : (AccessDelegate) ExemplarManager.getClassInstance(className);
	}
}
