/*
 * Backs variable storage with one portlet session and reads and writes every value in application
 * scope, so servlets in the same web application see the same values. The WebAppAccess argument is
 * not used, and the session is fixed at construction, so each instance is tied to that one
 * session.
 */
package com.valvatia.portlet.util;

import com.valvatia.builders.webapp.methods.VariableDataStore;
import com.valvatia.webapp.WebAppAccess;

import javax.portlet.PortletSession;

public class JSR168VariableDataStore	implements VariableDataStore {

	private PortletSession session = null;

	public JSR168VariableDataStore( PortletSession session ) {
		this.session = session;
	}


	/*
	* @see com.valvatia.builders.webapp.methods.VariableDataStore#getValue(com.valvatia.webapp.WebAppAccess, java.lang.String)
	*/
	public Object getValue( WebAppAccess wa, String attributeName ) {
		// Returns null when no application-scope attribute has this name.
		return session.getAttribute( attributeName, PortletSession.APPLICATION_SCOPE );
	}

	/*
	* @see com.valvatia.builders.webapp.methods.VariableDataStore#setValue(com.valvatia.webapp.WebAppAccess, java.lang.String, java.lang.Object)
	*/
	public void setValue( WebAppAccess wa, String attributeName, Object value ) {
		// Values are stored in application scope to match the read, so a value set here is found
		// by getValue.
		session.setAttribute( attributeName, value, PortletSession.APPLICATION_SCOPE );

	}

	/*
	* @see com.valvatia.builders.webapp.methods.VariableDataStore#setContext(com.valvatia.webapp.WebAppAccess, java.lang.Object)
	*/
	public void setContext( WebAppAccess wa, Object context ) {
		// n/a
	}
}
