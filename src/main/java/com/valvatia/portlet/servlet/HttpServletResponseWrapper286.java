/*
 * Adds ResourceResponse support on top of the response wrapper. Each override first checks for a
 * ResourceResponse and delegates there; otherwise it falls back to the parent or does nothing.
 * Headers become portlet properties: add methods call addProperty, set methods call setProperty,
 * and dates and ints are converted to decimal strings. Status codes are stored under the property
 * "portlet.http-status-code". The output stream is the resource response's portlet stream wrapped
 * for servlet use.
 */
package com.valvatia.portlet.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;

import javax.portlet.PortletResponse;
import javax.portlet.ResourceResponse;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;

public class HttpServletResponseWrapper286 extends HttpServletResponseWrapper {

	public HttpServletResponseWrapper286(PortletResponse response) {
	    	super(response);
	}

    public String getCharacterEncoding() {
		if (presponse instanceof ResourceResponse)
			return ((ResourceResponse)presponse).getCharacterEncoding();
    	return super.getCharacterEncoding();
    }

    /**
     * Each call wraps the same portlet stream in a new ServletOutputStreamWrapper.
     */
    public ServletOutputStream getOutputStream() throws IOException {
        if (presponse instanceof ResourceResponse) {
	    	 OutputStream os = ((ResourceResponse)presponse).getPortletOutputStream();
	    	 return new ServletOutputStreamWrapper(os);
        }
        return super.getOutputStream();
    }

    public PrintWriter getWriter() throws IOException {
        if (presponse instanceof ResourceResponse)
            return ((ResourceResponse)presponse).getWriter();
        return super.getWriter();
    }

    /**
     * No fallback is needed because the parent ignores content length.
     */
    public void setContentLength(int len) {
		if (presponse instanceof ResourceResponse)
            ((ResourceResponse)presponse).setContentLength(len);
    }

    /**
     * Non-resource responses fall back to the parent, which applies the type only to a
     * RenderResponse.
     */
    public void setContentType(String type) {
		if (presponse instanceof ResourceResponse)
            ((ResourceResponse)presponse).setContentType(type);
        else
    	    super.setContentType(type);
    }

    public int getBufferSize() {
		if (presponse instanceof ResourceResponse)
			return ((ResourceResponse)presponse).getBufferSize();
    	return super.getBufferSize();
    }

    public void flushBuffer() throws IOException {
		if (presponse instanceof ResourceResponse)
            ((ResourceResponse)presponse).flushBuffer();
    }

    public boolean isCommitted() {
		if (presponse instanceof ResourceResponse)
			return ((ResourceResponse)presponse).isCommitted();
    	return super.isCommitted();
    }

    public void reset() {
		if (presponse instanceof ResourceResponse)
            ((ResourceResponse)presponse).reset();
        else
    	    super.reset();
    }

    public void resetBuffer() {
		if (presponse instanceof ResourceResponse)
            ((ResourceResponse)presponse).resetBuffer();
        else
    	    super.resetBuffer();
    }

    /**
     * Locale and character encoding are applied only to resource responses; the parent ignores
     * both for every other type.
     */
    public void setLocale(Locale loc) {
		if (presponse instanceof ResourceResponse)
			((ResourceResponse)presponse).setLocale(loc);
    }

    public Locale getLocale() {
		if (presponse instanceof ResourceResponse)
			return ((ResourceResponse)presponse).getLocale();
    	return super.getLocale();
    }

    public void setCharacterEncoding(String enc) {
		if (presponse instanceof ResourceResponse)
			((ResourceResponse)presponse).setCharacterEncoding(enc);
     }

    public String getContentType() {
		if (presponse instanceof ResourceResponse)
			return ((ResourceResponse)presponse).getContentType();
    	return super.getContentType();
    }

    /**
     * Uses the portlet cookie property for resource responses; for others the parent drops the
     * cookie.
     */
    public void addCookie(Cookie cookie) {
		if (presponse instanceof ResourceResponse)
    	    ((ResourceResponse)presponse).addProperty(cookie);
		else
	    	super.addCookie(cookie);
	}

	/**
	 * The date is written as raw epoch milliseconds, not as an HTTP date; for example, 1000
	 * becomes "1000".
	 */
	public void addDateHeader(String name, long date) {
		if (presponse instanceof ResourceResponse)
			((ResourceResponse)presponse).addProperty(name, Long.toString(date));
		else
			super.addDateHeader(name, date);
	}

	public void addHeader(String name, String value) {
		if (presponse instanceof ResourceResponse)
			((ResourceResponse)presponse).addProperty(name, value);
		else
			super.addHeader(name, value);
	}

	public void addIntHeader(String name, int value) {
		if (presponse instanceof ResourceResponse)
	    	((ResourceResponse)presponse).addProperty(name, Integer.toString(value));
		else
			super.addIntHeader(name, value);
	}

	public void setBufferSize(int size) {
		if (presponse instanceof ResourceResponse)
			((ResourceResponse)presponse).setBufferSize(size);
		else
			super.setBufferSize(size);
	}

	/**
	 * setProperty replaces earlier values of the same name, while the add methods above append
	 * another value.
	 */
	public void setDateHeader(String name, long date) {
		if (presponse instanceof ResourceResponse)
			((ResourceResponse)presponse).setProperty(name, Long.toString(date));
		else
			super.setDateHeader(name, date);
	}

	public void setHeader(String name, String value) {
		if (presponse instanceof ResourceResponse)
	    	((ResourceResponse)presponse).setProperty(name, value);
		else
			super.setHeader(name, value);
	}

	/**
	 * Long.toString gives the same digits as the int value would; for example, 404 becomes "404".
	 */
	public void setIntHeader(String name, int value) {
		if (presponse instanceof ResourceResponse)
	    	((ResourceResponse)presponse).setProperty(name, Long.toString(value));
		else
			super.setIntHeader(name, value);
	}

	/**
	 * For example, setStatus(404) sets "portlet.http-status-code" to "404"; non-resource responses
	 * fall back to the parent, which ignores status.
	 */
	public void setStatus(int sc) {
		if (presponse instanceof ResourceResponse)
	    	((ResourceResponse)presponse).setProperty("portlet.http-status-code", Long.toString(sc));
		else
			super.setStatus(sc);
	}

	/**
	 * The message argument is dropped for resource responses; only the numeric code is stored.
	 */
	public void setStatus(int sc, String sm) {
		if (presponse instanceof ResourceResponse)
	    	((ResourceResponse)presponse).setProperty("portlet.http-status-code", Long.toString(sc));
		else
			super.setStatus(sc, sm);
	}
}
