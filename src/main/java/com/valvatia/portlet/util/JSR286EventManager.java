/*
 * Sends values as portlet events on the current response instead of through a property broker.
 * Wires are always reported active, and setEvent publishes only when the response can carry
 * events. Null values are dropped, non-serializable values raise a WrappedException around a
 * NotSerializableException, and on a response that is not state-aware the call does nothing.
 */
package com.valvatia.portlet.util;

import com.valvatia.methods.adapters.events.PropertyBrokerManager;
import com.valvatia.util.WrappedException;
import com.valvatia.webapp.WebAppAccess;

import java.io.NotSerializableException;
import java.io.Serializable;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.StateAwareResponse;
import javax.xml.namespace.QName;

public class JSR286EventManager extends PropertyBrokerManager {

	protected PortletRequest portletRequest = null;
	protected PortletResponse portletResponse = null;

	public JSR286EventManager( PortletRequest portletRequest, PortletResponse portletResponse ) {
		this.portletRequest = portletRequest;
		this.portletResponse = portletResponse;
	}

	/**
	 * @see com.valvatia.methods.adapters.events.PropertyBrokerManager#areWiresActive(java.lang.String)
	 */
	public boolean areWiresActive( String propertyName ) {
		// Always true, whatever the property name.
		return true;
	}

	public void setEvent( WebAppAccess wa, String unqualifiedName, String namespace, Object value ) {
		// a null value means no event is set
		if (null == value) return;
		// The check comes before the response type test, so a non-serializable value fails even on
		// a response that would not take events.
		if (!(value instanceof Serializable))
			throw new WrappedException( new NotSerializableException( value.getClass().getName() ) );
		// events can only be set on a state-aware (action or event) response
		if (portletResponse instanceof StateAwareResponse) {
			StateAwareResponse sar = (StateAwareResponse) portletResponse;

			// With a namespace the name becomes a QName, so namespace "urn:x" and name "price"
			// give {urn:x}price; without one the container applies the portlet's default event
			// namespace to the plain name.
			if (namespace != null) {
				QName qname = new QName( namespace, unqualifiedName );
				sar.setEvent( qname, (Serializable) value );
			} else {
				sar.setEvent( unqualifiedName, (Serializable) value );
			}
		}
	}

}
