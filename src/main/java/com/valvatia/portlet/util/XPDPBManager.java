/*
 * Property broker manager that reports every wire as active and delivers events by storing them on
 * the portlet request given at construction.
 */
package com.valvatia.portlet.util;

import com.valvatia.methods.adapters.events.PropertyBrokerManager;
import com.valvatia.webapp.WebAppAccess;

import javax.portlet.PortletRequest;

public class XPDPBManager extends PropertyBrokerManager {
  PortletRequest portletRequest = null;
  
  public XPDPBManager(PortletRequest portletRequest) {
    this.portletRequest = portletRequest;
  }
 
  public boolean areWiresActive(String propertyName) {
    return true;
  }

  public boolean areWiresActive(String namespace, String propertyName) {
    return true;
  }

  public void setEvent(WebAppAccess webAppAccess, String name, String namespace, Object value) {
    // The namespace and web app access are ignored, so a later event with the same name replaces
    // the earlier value.
    portletRequest.setAttribute(name, value);
  }
  
}
