package com.valvatia.portlet.util;

import javax.portlet.PortletConfig;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletURL;

/**
 * SinglePortletRefreshURLMapper defines a URLMapper that creates Engine-compatible URLs within the WebSphere Portal
 */

public class SinglePortletRefreshURLMapper extends PortalURLMapper
{
	protected PortletRequest portletRequest;
	protected PortletConfig portletConfig;

	
	/**
	 * portletResponse is the inherited field; the request and config are kept here to build each
	 * action URL.
	 */
	public SinglePortletRefreshURLMapper(PortletRequest portletRequest, PortletResponse portletResponse, PortletConfig portletConfig)
	{
		this.portletRequest = portletRequest;
		this.portletResponse = portletResponse;
    	this.portletConfig = portletConfig;
	}
	
	/**
	 * Create a PortletURL to be used for action (post) calls from this portlet instance
	 * 
	 * @return PortletURL to be used for building actions
	 */
	protected PortletURL createActionURL()
	{
		// Use our own action URL class, whose toString() builds the URL through the portal state manager
		PortletURL url = new SinglePortletRefreshActionURL(this.portletRequest, this.portletResponse, this.portletConfig);
        // Every action URL carries the keep-current-page flag as the string "true" or "false".
        url.setParameter(KEEP_CURRENT_PAGE_PARAMETER, Boolean.toString(this.getKeepCurrentPage()));
        return url;
	}
	
}
