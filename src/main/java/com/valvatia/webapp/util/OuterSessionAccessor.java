package com.valvatia.webapp.util;

import com.valvatia.webapp.WebAppAccess;

/**
 * Access to the session that holds the model's container (for a portlet, the
 * application scope of the portlet session).
 */
public abstract class OuterSessionAccessor {

	public abstract Object getAttribute(WebAppAccess wa, String key);

	public abstract void setAttribute(WebAppAccess wa, String key, Object value);

	/**
	 * Reader for models.
	 * @return the accessor the container put in the request, or null
	 */
	public static OuterSessionAccessor getInstance(WebAppAccess wa) {
		return (OuterSessionAccessor) wa.getHttpServletRequest().getAttribute("valvatia.outer.session.accessor");
	}
}
