/*
 * Presents a PortletContext through the ServletContext interface. Most methods hand their
 * arguments straight to the wrapped context, covering attributes, init parameters, resources and
 * logging, so attributes set here are seen through the portlet context and the reverse. Dispatcher
 * lookups return a new RequestDispatcherWrapper around the portlet dispatcher, and the servlet
 * context name is the portlet context name.
 */
package com.valvatia.portlet.servlet;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.portlet.PortletContext;
import javax.portlet.PortletRequestDispatcher;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class ServletContextWrapper implements ServletContext {

    PortletContext portletContext;

    public ServletContextWrapper(PortletContext portletContext ) {
        this.portletContext = portletContext;
    }

    public String getServerInfo() {
        return portletContext.getServerInfo();
    }

    public RequestDispatcher getRequestDispatcher(String name) {
        // Whatever the portlet context returns, including null, is wrapped without a check, and a
        // new wrapper is made on every call.
        PortletRequestDispatcher prd = portletContext.getRequestDispatcher(name);
        RequestDispatcherWrapper rdw = new RequestDispatcherWrapper( prd );
        return rdw;
    }

    public RequestDispatcher getNamedDispatcher( String name ) {
        // Named lookups follow the same rule as path lookups: the result is wrapped unchecked, in
        // a new wrapper each time.
        PortletRequestDispatcher prd = portletContext.getNamedDispatcher(name);
        RequestDispatcherWrapper rdw = new RequestDispatcherWrapper( prd );
        return rdw;
    }

    public InputStream getResourceAsStream( String name ) {
        return portletContext.getResourceAsStream( name );
    }

    public int getMajorVersion() {
        return portletContext.getMajorVersion();
    }

    public int getMinorVersion() {
        return portletContext.getMinorVersion();
    }

    public String getMimeType( String name ) {
        return portletContext.getMimeType( name );
    }

    public String getRealPath( String name ) {
        return portletContext.getRealPath( name );
    }

    public Set getResourcePaths(String name) {
        return portletContext.getResourcePaths( name );
    }

    public URL getResource( String name ) throws MalformedURLException {
        return portletContext.getResource( name );
    }

    public Object getAttribute( String name ) {
        return portletContext.getAttribute( name );
    }

    public Enumeration getAttributeNames() {
        return portletContext.getAttributeNames();
    }

    public String getInitParameter( String name ) {
        return portletContext.getInitParameter( name );
    }

    public Enumeration getInitParameterNames() {
        return portletContext.getInitParameterNames();
    }

    public void log( String message ) {
        portletContext.log( message );
    }

    public void log( String message, Throwable t ) {
        portletContext.log( message, t );
    }

    public void removeAttribute(String name) {
        portletContext.removeAttribute(name);
    }

    public void setAttribute(String name, Object object) {
        portletContext.setAttribute(name, object);
    }

    public ServletContext getContext(String uripath) {
        return null;
    }

    public String getContextPath() {
        return null;
    }

    public Servlet getServlet(String name) throws ServletException {
        return null;
    }

    public Enumeration getServlets() {
        return null;
    }

    public String getServletContextName() {
        // The servlet context name comes from the portlet application's context name rather than
        // from a servlet setting.
        return portletContext.getPortletContextName();
    }

    public Enumeration getServletNames() {
        return null;
    }

    public void log(Exception exception, String message) {
        // The Exception-first overload swaps its arguments and calls log(String, Throwable), so
        // both forms reach the same portlet log.
        log(message, exception);
    }

}
