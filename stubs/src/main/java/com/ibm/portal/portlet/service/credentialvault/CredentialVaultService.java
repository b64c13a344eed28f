// Part of the stand-in for the WebSphere Portal API, written from the adapter's callers (only the members they use).
package com.ibm.portal.portlet.service.credentialvault;

import com.ibm.portal.ObjectID;

import java.util.Iterator;
import java.util.Map;

import javax.portlet.PortletRequest;

/** Portlet service: credential slots and their secrets. */
public interface CredentialVaultService {

	/** The slots the request's user may use. */
	Iterator<CredentialSlotConfig> getAccessibleSlots(PortletRequest request);

	/** The segment that holds the slots users define for themselves. */
	ObjectID getDefaultUserCredentialSegmentId();

	CredentialSlotConfig createCredentialSlot(String resourceName, ObjectID segmentId, Map<?, ?> slotAttributes,
			Map<?, ?> secretAttributes, Integer secretType, Boolean active, Boolean portletPrivate,
			PortletRequest request);

	void setCredentialSecretUserPassword(String slotId, String userId, char[] password, PortletRequest request);

	/** The credential of the given type (e.g. "UserPasswordPassive") for the slot and the request's user. */
	Object getCredential(String slotId, String credentialType, Map<?, ?> config, PortletRequest request);

	void deleteCredentialSlot(String slotId);
}
