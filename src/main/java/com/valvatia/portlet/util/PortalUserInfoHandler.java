/*
 * Builds a new PortalUserInfo on each call from the request's remote user and the request itself.
 * The handler holds no state of its own.
 */
package com.valvatia.portlet.util;

import com.valvatia.webapp.util.UserInfo;
import com.valvatia.webapp.util.UserInfoHandler;

import javax.servlet.http.HttpServletRequest;

public class PortalUserInfoHandler implements UserInfoHandler
{

	/**
	 * Constructor for PortalUserInfoHandler
	 */
	public PortalUserInfoHandler() 
	{
		super();
	}
	/* (non-Javadoc)
	 * @see com.valvatia.webapp.util.UserInfoHandler#getUserInfo(javax.servlet.http.HttpServletRequest)
	 */
	public UserInfo getUserInfo(HttpServletRequest request)
	{
		return new PortalUserInfo(request.getRemoteUser(), request);
	}

}
