package com.valvatia.webapp.util;

import com.valvatia.webapp.WebAppAccess;

import java.util.Map;

/**
 * Generates URLs to portal pages and portlets.
 */
public interface IPortalURLGenerator {

	/**
	 * @param targetParms the target: pageID, portletWindowID, portletMode, windowState,
	 *            newWindow, isSolo, isAction
	 * @param urlParms parameters (String or String[]) for the target portlet
	 */
	String generatePortalURL(WebAppAccess wa, Map<String, String> targetParms, Map<String, Object> urlParms)
			throws PortalURLException;
}
