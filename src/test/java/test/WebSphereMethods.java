package test;

import com.valvatia.methods.adapters.credentials.CredentialVaultBase;
import com.valvatia.util.access.AccessDelegate;
import com.valvatia.util.access.impl.Principal;
import com.valvatia.webapp.RequestInputs;
import com.valvatia.webapp.WebAppAccess;
import com.valvatia.webapp.util.PortalURLUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model methods of the WebSphere test models: they use the engine's readers as model code does.
 */
public class WebSphereMethods {

	/**
	 * @return current user id|its sn|groups of pluto|members of managers (nested)|users with mail B*|pluto in managers
	 */
	public static Object directory(WebAppAccess wa, Object[] args) {
		// The fields are joined by "|" in the order the method's doc lists them. If the attribute
		// map has no "sn", string concatenation writes "null".
		AccessDelegate access = AccessDelegate.getInstance();
		return access.getCurrentUserID() + "|" + access.getAttributes(access.getCurrentUser(), Collections.singletonList("sn")).get("sn")
				+ "|" + names(access.getGroups("pluto")) + "|" + names(access.getGroupMembers("managers", true))
				+ "|" + names(access.findUsersByAttribute("mail", "B*")) + "|" + access.isUserInGroup("pluto", "cn=managers,o=standin");
	}

	/**
	 * Joins the display names with commas, with no comma before the first. An empty list gives "".
	 * Each element must be a Principal or the cast fails.
	 */
	private static String names(List principals) {
		StringBuilder sb = new StringBuilder();
		for (Object principal : principals) {
			sb.append(sb.length() == 0 ? "" : ",").append(((Principal) principal).getDisplayName());
		}
		return sb.toString();
	}

	/**
	 * Runs input op (set with inputs user and password, remove, or none) on the vault of inputs res and type.
	 * @return userID:password afterwards, or the error's message
	 */
	public static Object vault(WebAppAccess wa, Object[] args) {
		RequestInputs in = wa.getRequestInputs();
		// This is parsed before the try, so a missing or non-numeric type propagates as an
		// exception instead of being returned as a message.
		CredentialVaultBase vault = CredentialVaultBase.getInstance(wa, in.getInputValue("res"),
				Integer.parseInt(in.getInputValue("type")), false);
		try {
			// Any other op, or none, leaves the vault unchanged and only reads it.
			if ("set".equals(in.getInputValue("op"))) {
				vault.setUserPasswordCredential(wa, in.getInputValue("user"), in.getInputValue("password"));
			} else if ("remove".equals(in.getInputValue("op"))) {
				vault.removeCredential(wa);
			}
		} catch (RuntimeException e) {
			// Only failures of set or remove become the result. Failures of the read below
			// propagate.
			return e.getMessage();
		}
		return vault.getUserID(wa) + ":" + vault.getPassword(wa);
	}

	/**
	 * @return the portal URL of window w9 on page Target, solo in a new window, help mode, minimized, city Boston
	 */
	public static Object portalURL(WebAppAccess wa, Object[] args) throws Exception {
		Map<String, String> target = new HashMap<String, String>();
		target.put("pageID", "page:Target");
		target.put("portletWindowID", "window:w9");
		target.put("portletMode", "help");
		target.put("windowState", "minimized");
		target.put("newWindow", "true");
		target.put("isSolo", "true");
		return PortalURLUtil.getPortalURLGenerator().generatePortalURL(wa, target,
				Collections.<String, Object>singletonMap("city", "Boston"));
	}
}
