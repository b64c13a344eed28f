/*
 * Ties the property broker contract to a portal property broker service. Wire checks go to the
 * service along with the current portlet request, while setEvent only stores the value as a
 * request attribute under its name. setEvent ignores the namespace and WebAppAccess arguments.
 */
package com.valvatia.portlet.util;

import com.valvatia.methods.adapters.events.PropertyBrokerManager;
import com.valvatia.util.WrappedException;
import com.valvatia.webapp.WebAppAccess;
import com.ibm.portal.propertybroker.service.AccessFailedException;
import com.ibm.portal.propertybroker.service.PropertyBrokerService;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

public class JSR168PBManager extends PropertyBrokerManager {

	protected PropertyBrokerService pbService = null;
	protected PortletRequest portletRequest = null;
	protected PortletResponse portletResponse = null;
	
	public JSR168PBManager( PortletRequest portletRequest, PortletResponse portletResponse, Object pbService ) {
		this.portletRequest = portletRequest;
		this.portletResponse = portletResponse;
		// The service arrives as Object and is cast here, so an object of the wrong type fails at
		// construction with ClassCastException.
		this.pbService = (PropertyBrokerService) pbService;
	}
	/**
	 * @see com.valvatia.methods.adapters.events.PropertyBrokerManager#areWiresActive(java.lang.String)
	 */
	public boolean areWiresActive( String propertyName ) {
		try {
			// Only the request is passed to the service here, and the property name is used as
			// given.
			return pbService.areWiresActive( portletRequest, propertyName );
		} catch ( AccessFailedException e ) {
			throw new WrappedException( e );
		}
	}

	public void setEvent( WebAppAccess wa, String name, String namespace, Object value ) {
		// A null value is stored as well, which under the portlet API removes the attribute.
		portletRequest.setAttribute( name, value );
	}



}
