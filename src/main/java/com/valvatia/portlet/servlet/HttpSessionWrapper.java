/*
 * Adapts a PortletSession to HttpSession by forwarding every call to it. The older value methods
 * (getValue, putValue, removeValue) map onto the attribute methods. The one-argument
 * PortletSession attribute calls use the portlet's default portlet scope, so servlet code sees
 * portlet-scoped attributes.
 */
package com.valvatia.portlet.servlet;

import java.util.Enumeration;

import javax.portlet.PortletSession;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class HttpSessionWrapper implements HttpSession {
	PortletSession ps;

	public HttpSessionWrapper(PortletSession ps) {
		this.ps = ps;
	}

	public long getCreationTime() {
		return ps.getCreationTime();
	}

	public String getId() {
		return ps.getId();
	}

	public long getLastAccessedTime() {
		return ps.getLastAccessedTime();
	}

	public void setMaxInactiveInterval(int interval) {
		ps.setMaxInactiveInterval(interval);
	}

	public int getMaxInactiveInterval() {
		return ps.getMaxInactiveInterval();
	}

	/**
	 * Builds a new ServletContextWrapper on each call. This is the only method that checks ps for
	 * null; all the others dereference it directly.
	 */
	public ServletContext getServletContext() {
		return ps != null ? new ServletContextWrapper(ps.getPortletContext()) : null;
	}

	public HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getAttribute(String name) {
		return ps.getAttribute(name);
	}

	public Object getValue(String name) {
		return ps.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return ps.getAttributeNames();
	}

	/**
	 * Returns null rather than an empty array; use getAttributeNames to list the names.
	 */
	public String[] getValueNames() {
		return null;
	}

	public void setAttribute(String name, Object value) {
		ps.setAttribute(name, value);
	}

	public void putValue(String name, Object value) {
		ps.setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		ps.removeAttribute(name);
	}

	public void removeValue(String name) {
		ps.removeAttribute(name);
	}

	public void invalidate() {
		ps.invalidate();
	}

	public boolean isNew() {
		return ps.isNew();
	}

}
