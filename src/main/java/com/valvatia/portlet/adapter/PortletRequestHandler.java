/*
 * Declares callbacks taken around a render request and an action request for a named page, plus a
 * setter that hands implementations the portlet configuration.
 */
package com.valvatia.portlet.adapter;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

public interface PortletRequestHandler
{

   public void setPortletConfig(PortletConfig config);

   public void onRender(RenderRequest req, RenderResponse resp, String pageName);

   public void onRenderComplete(RenderRequest req, RenderResponse resp, String pageName);

   public void onAction(ActionRequest req, ActionResponse resp, String pageName);

   public void onActionComplete(ActionRequest req, ActionResponse resp, String pageName);

}
