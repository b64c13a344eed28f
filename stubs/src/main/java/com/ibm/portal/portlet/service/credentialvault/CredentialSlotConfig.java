// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.portlet.service.credentialvault;

/** A credential slot: where the secret for one resource is kept. */
public interface CredentialSlotConfig {

	String getSlotId();

	String getResourceName();
}
