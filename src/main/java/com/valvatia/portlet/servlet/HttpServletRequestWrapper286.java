/*
 * Extends the request wrapper so that ResourceRequest bodies are exposed as well. Each body method
 * checks for a ResourceRequest first and otherwise falls back to the parent, which handles
 * ActionRequest. Cookies come straight from the portlet request instead of being parsed from the
 * "cookie" property, and dispatchers are wrapped in RequestDispatcherWrapper286.
 */
package com.valvatia.portlet.servlet;

import com.valvatia.util.WrappedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequest;
import javax.portlet.PortletRequestDispatcher;
import javax.portlet.ResourceRequest;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;

public class HttpServletRequestWrapper286 extends HttpServletRequestWrapper {
	
	public HttpServletRequestWrapper286(PortletRequest preq) {
		super(preq);
	}

	public HttpServletRequestWrapper286(PortletRequest preq, PortletContext portletContext) {
		super(preq, portletContext);
	}

	public String getCharacterEncoding() {
		if (preq instanceof ResourceRequest)
			return ((ResourceRequest)preq).getCharacterEncoding();
	    return super.getCharacterEncoding();
	}

	/**
	 * Applies only to resource requests; other requests skip it silently. This override declares
	 * no checked exception, so an UnsupportedEncodingException is rethrown wrapped in
	 * WrappedException.
	 */
	public void setCharacterEncoding(String enc) {
		if (preq instanceof ResourceRequest)
			try {
				((ResourceRequest)preq).setCharacterEncoding(enc);
			} catch (UnsupportedEncodingException e) {
				throw new WrappedException(e);
			}
	}

	public int getContentLength() { 
		if (preq instanceof ResourceRequest)
			return ((ResourceRequest)preq).getContentLength();
	    return super.getContentLength();
	}

	public String getContentType() { 
		if (preq instanceof ResourceRequest)
			return ((ResourceRequest)preq).getContentType();
	    return super.getContentType();
	}

	public ServletInputStream getInputStream() throws IOException {
		if (preq instanceof ResourceRequest)
		    return new ServletInputStreamWrapper(((ResourceRequest)preq).getPortletInputStream());
		return super.getInputStream();
	}

	public BufferedReader getReader() throws IOException { 
		if (preq instanceof ResourceRequest)
			return ((ResourceRequest)preq).getReader();
	    return super.getReader();
	}

	/**
	 * Same context rule as the parent: it returns null without a context, but it wraps the result
	 * in the 286 dispatcher.
	 */
	public RequestDispatcher getRequestDispatcher(String path) { 
		if (pcontext != null) {
	       PortletRequestDispatcher prd = pcontext.getRequestDispatcher(path);
	       return new RequestDispatcherWrapper286(prd);
	    }
	    return null;
	}

	/**
	 * Bypasses the parent's parsing and cache entirely, so the inherited cookies field is never
	 * filled for this class.
	 */
	public Cookie[] getCookies() {
		return preq.getCookies();
	}

}
