// Part of the stand-in for the WebSphere Portal personalization API, written from the adapter's callers (only the members they use).
package com.ibm.websphere.personalization;

import javax.portlet.PortletRequest;

import websphere.standin.Directory;

/**
 * Answers whether the request's user is profiled as a role. In the stand-in the rules are those of the
 * directory file (websphere.standin.Directory); the stand-in has one rule set, so the content spot and
 * rule names are kept but select nothing.
 */
public class ContentSpot {

	private PortletRequest request;
	private String contentSpotName;
	private String ruleName;

	public void setRequest(PortletRequest request) {
		this.request = request;
	}

	public void setContentSpotName(String contentSpotName) {
		this.contentSpotName = contentSpotName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	/** True iff the directory's rules profile the request's user, or a group it belongs to, as the role. */
	public boolean isProfiledAs(String role) {
		if (request == null) {
			throw new IllegalStateException("ContentSpot " + contentSpotName + "/" + ruleName + ": no request set");
		}
		return Directory.current().isProfiledAs(request.getRemoteUser(), role);
	}
}
