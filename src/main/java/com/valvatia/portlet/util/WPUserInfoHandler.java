/*
 * Builds a new WPUserInfo for each request, using the servlet request's remote user as the user
 * id.
 */
package com.valvatia.portlet.util;

import com.valvatia.webapp.util.UserInfo;
import com.valvatia.webapp.util.UserInfoHandler;

import javax.servlet.http.HttpServletRequest;

public class WPUserInfoHandler implements UserInfoHandler {

  public UserInfo getUserInfo(HttpServletRequest request) {
    return new WPUserInfo(request.getRemoteUser(), request);		
  }
}
