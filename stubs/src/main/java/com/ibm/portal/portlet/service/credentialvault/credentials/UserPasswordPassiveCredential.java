// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.portlet.service.credentialvault.credentials;

/** A user id and password taken from a credential slot. */
public interface UserPasswordPassiveCredential {

	String getUserId();

	char[] getPassword();
}
