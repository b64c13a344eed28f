/*
 * Widens the parent's rules for the JSR 286 API. Render parameters can be set on any
 * StateAwareResponse, which covers action and event responses, and the namespace is read from any
 * PortletResponse rather than only a render response. The request-type checks are inherited
 * unchanged.
 */
package com.valvatia.builders.webapp.adapters.methods;

import com.valvatia.webapp.WebAppAccess;

import javax.portlet.PortletResponse;
import javax.portlet.StateAwareResponse;

public class PortletAdapterHelper286 extends PortletAdapterHelper168
{
    @Override
    public void setRenderParameter(WebAppAccess webAppAccess, String param, String value)
    {
        Object obj = webAppAccess.getHttpServletRequest().getAttribute("valvatia.portlet.portletResponse");
        if (obj != null && obj instanceof StateAwareResponse)
        {
            StateAwareResponse response = (StateAwareResponse) obj;
            response.setRenderParameter(param, value);
        }
    }

    @Override
    public String getNamespace(WebAppAccess webAppAccess)
    {
        String retval = null;
        PortletResponse presp = (PortletResponse) webAppAccess.getHttpServletRequest().
            getAttribute("valvatia.portlet.portletResponse");
            
        if (presp != null)
            retval = presp.getNamespace();
        
        return retval;

    } //getNamespace
    
        

}
