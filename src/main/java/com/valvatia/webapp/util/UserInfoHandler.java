package com.valvatia.webapp.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Gives the UserInfo of a request.
 */
public interface UserInfoHandler {

	/**
	 * Portlet code passes its portlet request wrapped as an HttpServletRequest.
	 */
	UserInfo getUserInfo(HttpServletRequest request);
}
