/*
 * Exposes a PortletResponse as an HttpServletResponse. Output-related calls such as the writer,
 * content type, buffer, commit state and locale pass through only when the response is a
 * RenderResponse. sendRedirect passes through only for an ActionResponse. Headers, cookies, status
 * codes, errors, content length and locale or encoding setters are accepted and dropped.
 * getPortletResponse lets RequestDispatcherWrapper unwrap the portlet response again.
 */
package com.valvatia.portlet.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.ActionResponse;
import javax.portlet.PortletResponse;
import javax.portlet.RenderResponse;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseWrapper implements HttpServletResponse {

	/**
	 * Package-private so that the 286 subclass can test and cast it directly.
	 */
	PortletResponse presponse;
	
	
	public HttpServletResponseWrapper(PortletResponse presponse) {
		this.presponse = presponse;
	}

	public PortletResponse getPortletResponse() {
		return presponse;
	}

	public void addCookie(Cookie cookie) {
		// unsupported
	}

	public boolean containsHeader(String name) {
		return false;
	}

	public String encodeURL(String url) {
		return presponse.encodeURL(url);
	}

	/**
	 * All four encode variants use encodeURL, so redirect URLs are encoded the same way as links.
	 */
	public String encodeRedirectURL(String url) {
		return presponse.encodeURL(url);
	}

	public String encodeUrl(String url) {
		return presponse.encodeURL(url);
	}

	public String encodeRedirectUrl(String url) {
		return presponse.encodeURL(url);
	}

	/**
	 * Neither sendError form throws or records anything, so the status never reaches the portal.
	 */
	public void sendError(int statusCode, String message) throws IOException {
		// unsupported
	}

	public void sendError(int statusCode) throws IOException {
		// unsupported
	}

	/**
	 * For a render response the redirect is dropped without an exception.
	 */
	public void sendRedirect(String location) throws IOException {
		if (presponse instanceof ActionResponse)
			((ActionResponse)presponse).sendRedirect(location);		
	}

	public void setDateHeader(String name, long date) {
		// unsupported
	}

	public void addDateHeader(String name, long date) {
		// unsupported
	}

	public void setHeader(String name, String value) {
		// unsupported
	}

	public void addHeader(String name, String value) {
		// unsupported
	}

	public void setIntHeader(String name, int value) {
		// unsupported
	}

	public void addIntHeader(String name, int value) {
		// unsupported
	}

	public void setStatus(int sc) {
		// unsupported
	}

	public void setStatus(int sc, String sm) {
		// unsupported
	}

	public String getCharacterEncoding() {
		if (presponse instanceof RenderResponse)
			return ((RenderResponse)presponse).getCharacterEncoding();
		return null;
	}

	/**
	 * Always null in this class; only the 286 subclass supplies a stream, and only for resource
	 * responses.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		return null;
	}

	/**
	 * Null for non-render responses, so callers must check before writing.
	 */
	public PrintWriter getWriter() throws IOException {
		if (presponse instanceof RenderResponse)
			return ((RenderResponse)presponse).getWriter();
		return null;
	}

	public void setContentLength(int len) {
		// unsupported
	}

	/**
	 * For non-render responses the type is dropped, and getContentType will still return null.
	 */
	public void setContentType(String type) {
		if (presponse instanceof RenderResponse)
			((RenderResponse)presponse).setContentType(type);
		
	}

	public void setBufferSize(int size) {
		if (presponse instanceof RenderResponse)
			((RenderResponse)presponse).setBufferSize(size);
	}

	/**
	 * Reports 0 for non-render responses.
	 */
	public int getBufferSize() {
		if (presponse instanceof RenderResponse)
			return ((RenderResponse)presponse).getBufferSize();
		return 0;
	}

	public void flushBuffer() throws IOException {
		if (presponse instanceof RenderResponse)
			((RenderResponse)presponse).flushBuffer();
	}

	/**
	 * Reports false for non-render responses, so callers treat them as never committed.
	 */
	public boolean isCommitted() {
		if (presponse instanceof RenderResponse)
			return ((RenderResponse)presponse).isCommitted();
		return false;
	}

	public void reset() {
		if (presponse instanceof RenderResponse)
			((RenderResponse)presponse).reset();		
	}

	public void resetBuffer() {
		if (presponse instanceof RenderResponse)
			((RenderResponse)presponse).resetBuffer();		
	}

	public void setLocale(Locale loc) {
		// unsupported
	}

	public Locale getLocale() {
		if (presponse instanceof RenderResponse)
			return ((RenderResponse)presponse).getLocale();		
		return null;
	}

	public void setCharacterEncoding(String enc) {
		// unsupported
	}

	public String getContentType() {
		if (presponse instanceof RenderResponse)
			return ((RenderResponse)presponse).getContentType();		
		return null;
	}
	
}
