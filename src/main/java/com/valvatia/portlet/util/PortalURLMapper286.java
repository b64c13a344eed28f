package com.valvatia.portlet.util;

import javax.portlet.PortletURL;
import javax.portlet.ResourceResponse;

/**
 * Portlet 2.0 variant that can also build action URLs while a resource request is being served.
 */
public class PortalURLMapper286 extends PortalURLMapper
{
	/**
	 * Create a PortletURL to be used for action (post) calls from this portlet instance
	 * 
	 * @return PortletURL to be used for building actions
	 */
	protected PortletURL createActionURL()
	{
		// action URLs can also be created from a ResourceResponse (Java Portlet Spec 2.0)
		if (this.portletResponse instanceof ResourceResponse) {
			return ((ResourceResponse)this.portletResponse).createActionURL();
		}
		// Any other response type gets its URL from the base mapper.
		return super.createActionURL();
	}

	
}
