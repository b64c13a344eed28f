package com.valvatia.builders.webapp.adapters.methods;

import com.valvatia.webapp.WebAppAccess;

/**
 * Portlet helpers for models, by portlet container type.
 */
public abstract class PortletAdapterHelper {

	public abstract boolean isPortletActionRequest(WebAppAccess webAppAccess);

	public abstract boolean isPortletRenderRequest(WebAppAccess webAppAccess);

	public abstract void setRenderParameter(WebAppAccess webAppAccess, String param, String value);

	public abstract String getNamespace(WebAppAccess webAppAccess);

	/**
	 * Reader for models.
	 * @return the helper for the container type the portlet put in the request
	 */
	public static PortletAdapterHelper getInstance(WebAppAccess webAppAccess) {
		Object type = webAppAccess.getHttpServletRequest().getAttribute("valvatia.portlet.container.type");
		return "JSR286".equals(type) ? new PortletAdapterHelper286() : new PortletAdapterHelper168();
	}
}
