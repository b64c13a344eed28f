// Stand-in for WebSphere Portal: the credential vault, in memory. Not IBM's code.
package websphere.standin;

import com.ibm.portal.ObjectID;
import com.ibm.portal.portlet.service.credentialvault.CredentialSlotConfig;
import com.ibm.portal.portlet.service.credentialvault.CredentialVaultService;
import com.ibm.portal.portlet.service.credentialvault.credentials.UserPasswordPassiveCredential;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.PortletRequest;

/**
 * Slots live in the one user segment (segment:user) and hold a user id and password per user (the request's
 * remote user). A slot is private to the user who made it when made portlet-private, else every user sees it.
 * Slot ids: slot:&lt;resource name&gt;, or slot:&lt;resource name&gt;@&lt;user&gt; for a private slot.
 */
public class StandinCredentialVault implements CredentialVaultService {

	static final String USER_PASSWORD_PASSIVE = "UserPasswordPassive";
	private static final StandinObjectID USER_SEGMENT = new StandinObjectID(StandinObjectID.SEGMENT, "user");

	private final Map<String, Slot> slots = new LinkedHashMap<String, Slot>();

	private static final class Slot implements CredentialSlotConfig {
		private final String slotId;
		private final String resourceName;
		private final String owner;
		private final Map<String, Secret> secrets = new LinkedHashMap<String, Secret>();

		Slot(String slotId, String resourceName, String owner) {
			this.slotId = slotId;
			this.resourceName = resourceName;
			this.owner = owner;
		}

		public String getSlotId() {
			return slotId;
		}

		public String getResourceName() {
			return resourceName;
		}
	}

	private static final class Secret implements UserPasswordPassiveCredential {
		private final String userId;
		private final char[] password;

		Secret(String userId, char[] password) {
			this.userId = userId;
			this.password = password.clone();
		}

		public String getUserId() {
			return userId;
		}

		public char[] getPassword() {
			return password.clone();
		}
	}

	public synchronized Iterator<CredentialSlotConfig> getAccessibleSlots(PortletRequest request) {
		String user = request.getRemoteUser();
		List<CredentialSlotConfig> accessible = new ArrayList<CredentialSlotConfig>();
		for (Slot slot : slots.values()) {
			if (slot.owner == null || slot.owner.equals(user)) {
				accessible.add(slot);
			}
		}
		return accessible.iterator();
	}

	public ObjectID getDefaultUserCredentialSegmentId() {
		return USER_SEGMENT;
	}

	public synchronized CredentialSlotConfig createCredentialSlot(String resourceName, ObjectID segmentId,
			Map<?, ?> slotAttributes, Map<?, ?> secretAttributes, Integer secretType, Boolean active,
			Boolean portletPrivate, PortletRequest request) {
		String user = user(request);
		if (resourceName == null || resourceName.length() == 0) {
			throw new IllegalArgumentException("a credential slot needs a resource name");
		}
		// Only the one user segment (segment:user) is accepted, and any other segment id is
		// rejected; WebSphere Portal's vault has several segments, both administrator-managed and
		// user-managed.
		if (!USER_SEGMENT.equals(segmentId)) {
			throw new IllegalArgumentException("the stand-in vault has only the segment " + USER_SEGMENT + ", not " + segmentId);
		}
		// Only secret type 1 (user id and password) is accepted here, and other types throw;
		// WebSphere Portal's vault also keeps other kinds of secret.
		if (secretType == null || secretType.intValue() != 1) {
			throw new IllegalArgumentException("the stand-in vault keeps user id and password secrets (type 1) only, not "
					+ secretType);
		}
		String owner = Boolean.TRUE.equals(portletPrivate) ? user : null;
		String slotId = "slot:" + resourceName + (owner == null ? "" : "@" + owner);
		if (slots.containsKey(slotId)) {
			throw new IllegalStateException("credential slot exists: " + slotId);
		}
		Slot slot = new Slot(slotId, resourceName, owner);
		slots.put(slotId, slot);
		return slot;
	}

	public synchronized void setCredentialSecretUserPassword(String slotId, String userId, char[] password,
			PortletRequest request) {
		String user = user(request);
		if (userId == null || password == null) {
			throw new IllegalArgumentException("a secret needs a user id and a password");
		}
		slot(slotId, user).secrets.put(user, new Secret(userId, password));
	}

	public synchronized Object getCredential(String slotId, String credentialType, Map<?, ?> config,
			PortletRequest request) {
		// Only UserPasswordPassive credentials are handed out; WebSphere Portal's vault also
		// offers other credential types, such as HTTP basic authentication or LTPA token
		// credentials.
		if (!USER_PASSWORD_PASSIVE.equals(credentialType)) {
			throw new IllegalArgumentException("the stand-in vault gives " + USER_PASSWORD_PASSIVE + " credentials only, not "
					+ credentialType);
		}
		String user = request.getRemoteUser();
		Secret secret = slot(slotId, user).secrets.get(user);
		if (secret == null) {
			throw new CredentialSecretNotSetException("credential slot " + slotId + " holds no secret for user " + user);
		}
		return secret;
	}

	public synchronized void deleteCredentialSlot(String slotId) {
		if (slots.remove(slotId) == null) {
			throw new IllegalArgumentException("no credential slot " + slotId);
		}
	}

	private Slot slot(String slotId, String user) {
		Slot slot = slots.get(slotId);
		if (slot == null || slot.owner != null && !slot.owner.equals(user)) {
			throw new IllegalArgumentException("no credential slot " + slotId + " for user " + user);
		}
		return slot;
	}

	private static String user(PortletRequest request) {
		String user = request.getRemoteUser();
		if (user == null) {
			throw new IllegalStateException("the credential vault needs a logged-in user");
		}
		return user;
	}
}
