/*
 * Presents a PortletConfig through the ServletConfig interface so servlet-oriented code can run on
 * portlet configuration: init parameters pass straight through, and the portlet name serves as the
 * servlet name.
 */
package com.valvatia.portlet.servlet;

import java.util.Enumeration;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletConfigWrapper implements ServletConfig {
    PortletConfig pc;
    
    public ServletConfigWrapper(PortletConfig pc) {
        this.pc = pc;
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.ServletConfig#getServletContext()
     */
    public ServletContext getServletContext() {
        // A new ServletContextWrapper is built on every call, so two calls never return the same
        // instance.
        PortletContext psc = pc.getPortletContext();
        ServletContextWrapper scw = new ServletContextWrapper(psc);
        return scw;
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletConfig#getInitParameter(java.lang.String)
     */
    public String getInitParameter(String name) {
        return pc.getInitParameter(name);
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletConfig#getInitParameterNames()
     */
    public Enumeration getInitParameterNames() {
        return pc.getInitParameterNames();
    }

    /* (non-Javadoc)
     * @see javax.servlet.ServletConfig#getServletName()
     */
    public String getServletName() {
        return pc.getPortletName();
    }

}
