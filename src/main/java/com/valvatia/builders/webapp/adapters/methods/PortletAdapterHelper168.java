/*
 * Checks and drives the portlet request and response that are stored as attributes on the servlet
 * request reached through WebAppAccess. The object under "valvatia.portlet.portletRequest" is
 * tested by type to tell an action phase from a render phase. The object under
 * "valvatia.portlet.portletResponse" is used to set render parameters or to read the namespace.
 * When an attribute is missing or has another type, each method does nothing or returns false or
 * null.
 */
package com.valvatia.builders.webapp.adapters.methods;

import com.valvatia.webapp.WebAppAccess;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletResponse;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public class PortletAdapterHelper168
    extends PortletAdapterHelper
{
    public boolean isPortletActionRequest(WebAppAccess webAppAccess)
    {
        Object obj = webAppAccess.getHttpServletRequest().getAttribute("valvatia.portlet.portletRequest");
        if (obj != null && obj instanceof ActionRequest)
            return true;
        else
            return false;

    } //isPortletActionRequest

    public boolean isPortletRenderRequest(WebAppAccess webAppAccess)
    {
        Object obj = webAppAccess.getHttpServletRequest().getAttribute("valvatia.portlet.portletRequest");
        if (obj != null && obj instanceof RenderRequest)
            return true;
        else
            return false;

    } //isPortletRenderRequest

    /**
     * Render parameters are only set on an ActionResponse, so a call made during a render phase is
     * a no-op.
     */
    public void setRenderParameter(WebAppAccess webAppAccess, String param, String value)
    {
        Object obj = webAppAccess.getHttpServletRequest().getAttribute("valvatia.portlet.portletResponse");
        if (obj != null && obj instanceof ActionResponse)
        {
            ActionResponse aresponse = (ActionResponse) obj;
            aresponse.setRenderParameter(param, value);
        }
    }

    public String getNamespace(WebAppAccess webAppAccess)
    {
        String retval = null;
        PortletResponse presp = (PortletResponse) webAppAccess.getHttpServletRequest().
            getAttribute("valvatia.portlet.portletResponse");
        if (presp != null && presp instanceof RenderResponse)
        {
            // the namespace is only read from a render response
            RenderResponse renderResponse = (RenderResponse) presp;
            retval = renderResponse.getNamespace();
        }
        return retval;
    }


}
