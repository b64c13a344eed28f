/*
 * Presents a portlet request through the servlet HttpServletRequest interface, so servlet-style
 * code can read parameters, attributes, headers, session and user data from a PortletRequest. Most
 * methods pass straight through to the wrapped request, and portlet properties stand in for HTTP
 * headers. Body-related methods answer only when the request is an ActionRequest; for any other
 * request they return null or 0. Cookies are parsed once from the "cookie" property and cached. A
 * dispatcher can be returned only after a PortletContext is given through the two-argument
 * constructor or setContext.
 */
package com.valvatia.portlet.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.portlet.ActionRequest;
import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.PortletSession;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class HttpServletRequestWrapper implements HttpServletRequest {
	
	/**
	 * Wrapped request; it is package-private so the subclass can test its type. Neither
	 * constructor checks it for null, and every delegating method dereferences it.
	 */
	PortletRequest preq;
	/**
	 * Read only by getRequestDispatcher; it stays null until a context is passed in.
	 */
	PortletContext pcontext = null;

public PortletRequest getPortletRequest() {
   return preq;
}

	
public HttpServletRequestWrapper(PortletRequest preq) {
	this.preq = preq;
}

public HttpServletRequestWrapper(PortletRequest preq, PortletContext context) {
	this.preq = preq;
	this.pcontext = context;
}

/**
 * May be called after construction; later getRequestDispatcher calls use the new context.
 */
public void setContext(PortletContext context) {
	this.pcontext = context;
}

public String getAuthType() {
	return preq.getAuthType();
}

/**
 * Null means not yet parsed. After the first parse it holds an array, possibly of length zero, so
 * parsing runs at most once per wrapper.
 */
private Cookie [] cookies = null;

/**
 * Returns the same cached array on every call, so changes a caller makes to it are seen by later
 * callers.
 */
public Cookie[] getCookies() {
	if (cookies == null) parseCookies();
	return cookies;
}

/**
 * Splits each "cookie" property value on ';' and each piece at its first '='. For example "a=1;
 * b=x=y" yields pieces "a=1" and " b=x=y", which become cookies a="1" and b="x=y". Names are
 * trimmed but values are not, and pieces without '=' are skipped.
 */
private void parseCookies() {
    Vector vCookies = new Vector();
	try {
		// The returned enumeration may be null, which the loop condition allows for.
		Enumeration e = preq.getProperties("cookie");
		while(e != null && e.hasMoreElements()) {
			String c = (String) e.nextElement();
			if (c != null) {
				StringTokenizer st = new StringTokenizer(c, ";");
				while(st.hasMoreElements()) {
					String c2 = st.nextToken();
					int idx = c2.indexOf("=");
					if (idx != -1) {
						String name = c2.substring(0, idx);
						String value = c2.substring(idx+1);
						Cookie cookie = new Cookie(name.trim(), value);
						vCookies.add(cookie);
					}
				}
			}
		}
	} catch (Exception e){
		// Any exception ends parsing, but cookies collected before it are still kept in the
		// result.
		System.err.println("Error parsing cookies: "
				+ preq.getProperty("cookie") + "\n" + e.toString());
	}
	// Assigned even when empty, so the null check in getCookies does not trigger a second parse.
	cookies = new Cookie[vCookies.size()];
	if (vCookies.size() > 0)
		vCookies.copyInto(cookies);		
}

/**
 * Date and int header lookups are not mapped to properties; they return 0 even when
 * getHeader(name) would find a value.
 */
public long getDateHeader(String name) {
	return 0;
}

/**
 * Headers are read from portlet properties, so the names and values available depend on what the
 * portal exposes.
 */
public String getHeader(String name) {
	return preq.getProperty(name);
}

public Enumeration getHeaders(String name) {
	return preq.getProperties(name);
}

public Enumeration getHeaderNames() {
	return preq.getPropertyNames();
}

public int getIntHeader(String name) {
	return 0;
}

/**
 * The method, path info, translated path and query string have no portlet source, so they come
 * back as null.
 */
public String getMethod() {
	return null;
}

public String getPathInfo() {
	return null;
}

public String getPathTranslated() {
	return null;
}

public String getContextPath() {
	return preq.getContextPath();
}

public String getQueryString() {
	return null;
}

public String getRemoteUser() {
	return preq.getRemoteUser();
}

public boolean isUserInRole(String role) {
	return preq.isUserInRole(role);
}

public Principal getUserPrincipal() {
	return preq.getUserPrincipal();
}

public String getRequestedSessionId() {
	return preq.getRequestedSessionId();
}

/**
 * URI, URL and servlet path are empty rather than null, so string handling on them does not hit
 * null.
 */
public String getRequestURI() {
	return "";
}

public StringBuffer getRequestURL() {
	return new StringBuffer();
}

public String getServletPath() {
	return "";
}

/**
 * Each call wraps the session in a new HttpSessionWrapper, so two calls give distinct objects over
 * the same portlet session. It returns null when there is no session and create is false.
 */
public HttpSession getSession(boolean create) {
	PortletSession psession = preq.getPortletSession(create);
	return psession == null ? null : new HttpSessionWrapper(psession);
}

public HttpSession getSession() {
	PortletSession psession = preq.getPortletSession();
	return psession == null ? null : new HttpSessionWrapper(psession);
}

public boolean isRequestedSessionIdValid() {
	return preq.isRequestedSessionIdValid();
}

/**
 * The source of the session id is not tracked, so all three checks report false.
 */
public boolean isRequestedSessionIdFromCookie() {
	return false;
}

public boolean isRequestedSessionIdFromURL() {
	return false;
}

public boolean isRequestedSessionIdFromUrl() {
	return false;
}

public Object getAttribute(String name) {
	return preq.getAttribute(name);
}

public Enumeration getAttributeNames() {
	return preq.getAttributeNames();
}

/**
 * Only an ActionRequest carries a body here; the 286 subclass adds ResourceRequest.
 */
public String getCharacterEncoding() {
	if (preq instanceof ActionRequest)
		return ((ActionRequest)preq).getCharacterEncoding();
    return null;
}

/**
 * Ignored in this class; the requested encoding is never applied.
 */
public void setCharacterEncoding(String enc) {
}

/**
 * Gives 0, not -1, for requests without a body, so "unknown length" cannot be told apart from
 * "empty".
 */
public int getContentLength() { 
	if (preq instanceof ActionRequest)
		return ((ActionRequest)preq).getContentLength();
    return 0;
}

public String getContentType() { 
	if (preq instanceof ActionRequest)
		return ((ActionRequest)preq).getContentType();
    return null;
}

/**
 * Returns null for non-action requests; callers must check before reading.
 */
public ServletInputStream getInputStream() throws IOException {
	if (preq instanceof ActionRequest)
	    return new ServletInputStreamWrapper(((ActionRequest)preq).getPortletInputStream());
	return null;
}

public String getParameter(String name) {
	return preq.getParameter(name);
}

public Map getParameterMap() {
	return preq.getParameterMap();
}

public Enumeration getParameterNames()  {
	return preq.getParameterNames();
}

public String[] getParameterValues(String name) {
	return preq.getParameterValues(name);
}

public String getProtocol() {
	return null;
}

public String getScheme() { 
	return preq.getScheme();
}

public String getServerName() { 
	return preq.getServerName();
}

public int getServerPort() {
	return preq.getServerPort();
}

public BufferedReader getReader() throws IOException { 
	if (preq instanceof ActionRequest)
		return ((ActionRequest)preq).getReader();
    return null;
}

/**
 * No network address or host data is taken from the portlet request.
 */
public String getRemoteAddr() {
     return null;
}

public String getLocalAddr() {
     return null;
}

public String getRemoteHost() {
     return null;
}

public void setAttribute(String name, Object value) { 
	preq.setAttribute(name, value);
}

public void removeAttribute(String name) { 
	preq.removeAttribute(name);
}

public Locale getLocale() {
	return preq.getLocale();
}

public Enumeration getLocales() {
	return preq.getLocales();
}

public boolean isSecure() {
	return preq.isSecure();
}

/**
 * Each call builds a new RequestDispatcherWrapper, and that wrapper supports include but not
 * forward. It returns null when no context was supplied.
 */
public RequestDispatcher getRequestDispatcher(String path) { 
	if (pcontext != null) {
       PortletRequestDispatcher prd = pcontext.getRequestDispatcher(path);
       return new RequestDispatcherWrapper(prd);
    }
    return null;
}

public String getRealPath(String path) {
	return null;
}

public String getLocalName() {
	return null;
}

public int getLocalPort() {
	return 0;
}

public int getRemotePort() {
	return 0;
}

}
