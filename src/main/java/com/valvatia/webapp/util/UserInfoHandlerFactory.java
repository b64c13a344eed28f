package com.valvatia.webapp.util;

import com.valvatia.util.ExemplarManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Gives models the UserInfo of a request, through the UserInfoHandler class
 * named in the session under USER_INFO_HANDLER_KEY.
 */
public class UserInfoHandlerFactory {

	public static final String USER_INFO_HANDLER_KEY = "valvatia.userInfoHandler";

	/**
	 * @return the user info, or null when the session names no handler
	 */
	public static UserInfo getUserInfo(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String className = (String) session.getAttribute(USER_INFO_HANDLER_KEY);
		if (className == null) {
			return null;
		}
		UserInfoHandler handler = (UserInfoHandler) ExemplarManager.getClassInstance(className);
		return handler.getUserInfo(request);
	}
}
