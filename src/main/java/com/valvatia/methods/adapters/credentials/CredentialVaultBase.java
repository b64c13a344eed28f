package com.valvatia.methods.adapters.credentials;

import com.valvatia.util.ExemplarManager;
import com.valvatia.webapp.WebAppAccess;

/**
 * A credential vault holding a user id and password for a resource.
 * Slot types: 1 and 2 are user slots, 3 and 4 are administrator slots.
 */
public abstract class CredentialVaultBase {

	protected String resourceName;

	protected int slotType;

	protected boolean portletPrivate;

	public abstract void setUserPasswordCredential(WebAppAccess webAppAccess, String userID, String password);

	public abstract String getUserID(WebAppAccess webAppAccess);

	public abstract String getPassword(WebAppAccess webAppAccess);

	public abstract void removeCredential(WebAppAccess webAppAccess);

	public abstract Object newInstance();

	/**
	 * Reader for models: the vault of the handler the container named in the
	 * request attribute wpf.credential.vault.handler (a class name, or a class of this package).
	 * @return the vault for the resource, or null when the container names none
	 */
	public static CredentialVaultBase getInstance(WebAppAccess wa, String resourceName, int slotType,
			boolean portletPrivate) {
		String handler = (String) wa.getHttpServletRequest().getAttribute("wpf.credential.vault.handler");
		if (handler == null) {
			return null;
		}
		if (handler.indexOf('.') == -1) {
			handler = CredentialVaultBase.class.getPackage().getName() + "." + handler;
		}
		CredentialVaultBase vault = (CredentialVaultBase) ExemplarManager.getClassInstance(handler);
		vault.resourceName = resourceName;
		vault.slotType = slotType;
		vault.portletPrivate = portletPrivate;
		return vault;
	}
}
