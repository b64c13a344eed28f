/*
 * Builds portal URLs that select a page, target a portlet window and carry parameters for that
 * window. One shared instance uses two state manager services that are looked up once from JNDI
 * when the class loads. The public method obtains a per-request StateManagerService, either from
 * portlet objects stored on the servlet request or from the servlet request and response, and
 * passes it to the protected builder. The builder turns string target parameters into accessor
 * settings on a new EngineURL and writes it out. It disposes each controller it opened and the URL
 * factory, while the caller disposes the state manager.
 */
package com.valvatia.portlet.util;

import com.valvatia.appserver.logmanager.LogEvent;
import com.valvatia.ibmportal.PortalUtil;
import com.valvatia.webapp.WebAppAccess;
import com.valvatia.webapp.util.IPortalURLGenerator;
import com.valvatia.webapp.util.PortalURLException;
import com.ibm.portal.ObjectID;
import com.ibm.portal.portlet.service.PortletServiceHome;
import com.ibm.portal.serialize.SerializationException;
import com.ibm.portal.state.EngineURL;
import com.ibm.portal.state.StateHolderController;
import com.ibm.portal.state.URLFactory;
import com.ibm.portal.state.accessors.portlet.PortletAccessorController;
import com.ibm.portal.state.accessors.portlet.PortletAccessorFactory;
import com.ibm.portal.state.accessors.portlet.PortletTargetAccessorController;
import com.ibm.portal.state.accessors.portlet.PortletTargetAccessorFactory;
import com.ibm.portal.state.accessors.selection.SelectionAccessorController;
import com.ibm.portal.state.accessors.selection.SelectionAccessorFactory;
import com.ibm.portal.state.accessors.solo.SoloAccessorController;
import com.ibm.portal.state.accessors.solo.SoloAccessorFactory;
import com.ibm.portal.state.accessors.statepartition.StatePartitionAccessorController;
import com.ibm.portal.state.accessors.statepartition.StatePartitionAccessorFactory;
import com.ibm.portal.state.exceptions.StateException;
import com.ibm.portal.state.exceptions.StateManagerException;
import com.ibm.portal.state.service.PortalStateManagerServiceHome;
import com.ibm.portal.state.service.PortletStateManagerService;
import com.ibm.portal.state.service.StateManagerService;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.WindowState;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates portal-specific URLs, by wrapping use of IBM's portal API
 * 
 */
public class PortalURLGenerator implements IPortalURLGenerator {

	// JNDI names
	private static final String PORTAL_STATE_MANAGER_JNDI_NAME = "portal:service/state/PortalStateManager";
	/**
	 * The portlet state manager is reached through a portlet service home instead of being looked
	 * up directly.
	 */
	private static final String PORTLET_STATE_MANAGER_JNDI_NAME = "portletservice/com.ibm.portal.state.service.PortletStateManagerService";

	// portal and portlet state manager services
	private static PortalStateManagerServiceHome portalStateManagerServiceHome = null;
	/**
	 * Both services are set once by the static initializer and shared by all calls; a service
	 * stays null if its lookup fails.
	 */
	private static PortletStateManagerService portletStateManagerService = null;

	// look up the services in JNDI
	static
	{
		// Any lookup failure is logged and not rethrown, so the class still loads; a field set
		// before the failure keeps its value.
		try {
			Context ic = new InitialContext();
			try {

				portalStateManagerServiceHome = (PortalStateManagerServiceHome)ic.lookup(PORTAL_STATE_MANAGER_JNDI_NAME);
				PortletServiceHome psh = (PortletServiceHome)ic.lookup(PORTLET_STATE_MANAGER_JNDI_NAME);
				portletStateManagerService = (PortletStateManagerService)psh.getPortletService(PortletStateManagerService.class);

			} finally {
				// The context is closed whether or not the lookups succeed, and an error from
				// close is ignored so it cannot replace a lookup error.
				try { ic.close(); } catch (Throwable th) {}
			}
		} catch( Exception np ){
			LogEvent.writeLogEntry(2, 0, np);
		}
	}

	// singleton pattern
	private static PortalURLGenerator INSTANCE = new PortalURLGenerator();

	/**
	 * Get the singleton instance of this class
	 * 
	 */
	public static PortalURLGenerator getInstance() {
		return INSTANCE;
	}

	// avoid instantiation except by getInstance()
	private PortalURLGenerator() {}


	/**
	 * @see com.valvatia.webapp.util.IPortalURLGenerator#generatePortalURL(WebAppAccess, Map, Map)
	 */
	public String generatePortalURL( WebAppAccess wa, Map<String, String> targetParms, Map<String, Object> urlParms
			) throws PortalURLException {

		StateManagerService sms = null;
		try {
			// The Throwable and its message are built only when okToWrite(5, 3) allows, so the
			// maps are not turned into strings otherwise.
			if (LogEvent.okToWrite(5, 3)) LogEvent.writeLogEntry(5, 3, new Throwable("PortalURLGenerator.generatePortalURL( " + targetParms + ", " + urlParms + " )"));
			// first, try the portlet request/response stored on the servlet request
			HttpServletRequest request = wa.getHttpServletRequest();
			// Both attributes must be present to use the portlet state manager; if either one is
			// missing, the servlet path below is taken.
			PortletRequest pr = (PortletRequest)request.getAttribute("valvatia.portlet.portletRequest");
			PortletResponse pre = (PortletResponse)request.getAttribute("valvatia.portlet.portletResponse");
			if ((pr != null) && (pre != null) ){
				sms = portletStateManagerService.getPortletStateManager(pr, pre);
				LogEvent.writeLogEntry(5, 3, "PortalURLGenerator.generatePortalURL obtained StateManagerService from portlet request/response");
			} else {
				// assume we are running in a servlet which has been invoked from the portal
				HttpServletResponse response = wa.getHttpServletResponse();
				// Here the state manager is obtained from the servlet request and response
				// themselves.
				sms = portalStateManagerServiceHome.getPortalStateManagerService(request, response);
				LogEvent.writeLogEntry(5, 3, "PortalURLGenerator.generatePortalURL obtained StateManagerService from servlet request/response");
			}
			// The inner try disposes the state manager once the URL is built, even if building
			// throws.
			try {
				return generatePortalURL(sms, targetParms, urlParms);
			} finally {
				sms.dispose();
			}
		} catch(StateManagerException sme){
			// A failure to obtain the state manager is logged and rethrown as PortalURLException.
			LogEvent.writeLogEntry(2, 0, sme);
			throw new PortalURLException(sme);
		}
	}

	/**
	 * deserialize the given serial form of ObjectID
	 * 
	 */
	protected ObjectID deserialize( String serialForm ) {
		// Returns null for a null serial form and, after logging, when deserialization fails, so a
		// bad ID is treated like a missing one.
		ObjectID oid = null;
		if( serialForm != null ){
			try {
				oid = PortalUtil.getIdentification().deserialize(serialForm);
			} catch( SerializationException np ){
				LogEvent.writeLogEntry(2, 0, np);
			}
		}
		return oid;
	}

	/**
	 * Generate a portal url with the given target parameters
	 * 
	 * @param sms
	 *            StateManagerService
	 * @param targetParms
	 *            parameters describing the target of the URL
	 * @param urlParms
	 *            Map of String to String or String[]; parameters passed to the
	 *            target portlet
	 */
	protected String generatePortalURL( StateManagerService sms, Map<String, String> targetParms, Map<String, Object> urlParms
			) throws PortalURLException {

        LogEvent.writeLogEntry(5, 3, "PortalURLGenerator.generatePortalURL creating URL...");
		StringWriter sw = new StringWriter();

		// Each controller stays null unless its branch runs, so the finally block disposes only
		// the ones that were opened.
		URLFactory urlFactory = null;
		SelectionAccessorController selAccessorController = null;
		PortletAccessorController portletAccessorController = null;
		SoloAccessorController soloAccessorController = null;
		PortletTargetAccessorController portletTargetAccessorController = null;
		StatePartitionAccessorController statePartitionAccessorController = null;

		try {
			urlFactory = sms.getURLFactory();

			// Create our URL
			EngineURL url = urlFactory.newURL(null);

			// Every target parameter is optional; a missing or undecodable ID becomes null and
			// skips its section below.
			String pageID = targetParms.get("pageID");
			String portletWindowID = targetParms.get("portletWindowID");
			ObjectID pageOid = deserialize(pageID);
			ObjectID portOid = deserialize(portletWindowID);

			String strPortletMode = targetParms.get("portletMode");
			PortletMode portletMode = null;
			// Mode and window state are built from any string, such as "edit" or "maximized", and
			// are applied only when given.
			if (strPortletMode != null) {
				portletMode = new PortletMode(strPortletMode);
			}

			String strWindowState = targetParms.get("windowState");
			WindowState windowState = null;
			if (strWindowState != null) {
				windowState = new WindowState(strWindowState);
			}

			// Boolean.valueOf is true only for "true" in any letter case, so a missing value or
			// one such as "yes" counts as false.
			boolean newWindow = Boolean.valueOf(targetParms.get("newWindow")).booleanValue();
			boolean isSolo = Boolean.valueOf(targetParms.get("isSolo")).booleanValue();
			boolean isAction = Boolean.valueOf(targetParms.get("isAction")).booleanValue();

			if (LogEvent.okToWrite(5, 3)) LogEvent.writeLogEntry(5, 3, "PortalURLGenerator.generatePortalURL target parameters: pageID [" + pageID + "]; portletWindowID [" + portletWindowID + "]; portletMode [" + portletMode + "]; windowState [" + windowState + "]; newWindow [" + newWindow + "]; isSolo [" + isSolo + "]; isAction [" + isAction + "]");

			// The selection is set on url.getState(), so it changes only the state of this new
			// URL.
			if (pageOid != null) {
				// If we have a selected page, set it
				SelectionAccessorFactory selectionAccessorFactory = (SelectionAccessorFactory) sms.getAccessorFactory(SelectionAccessorFactory.class);
				selAccessorController = selectionAccessorFactory.getSelectionAccessorController(url.getState());
				selAccessorController.setSelection(pageOid);
			}

			if (portOid != null) {
				// If there is a portlet window, set the portlet parameters and current portlet state
				PortletAccessorFactory portletAccessorFactory = (PortletAccessorFactory) sms.getAccessorFactory(PortletAccessorFactory.class);
				portletAccessorController = portletAccessorFactory.getPortletAccessorController(portOid, url.getState());

				// Set the Portlet Mode and Window State, if given
				if (portletMode != null) {
					portletAccessorController.setPortletMode(portletMode);
				}
				if (windowState != null) {
					portletAccessorController.setWindowState(windowState);
				}

				// copy parameters to the portlet
				if ( urlParms != null ) {
					// Values go into the parameter map returned by the controller: a String
					// becomes a one-element array and a String[] is kept, so {a:"x", b:["y","z"],
					// c:5} gives a=["x"] and b=["y","z"] and drops c.
					Map params = portletAccessorController.getParameters();
					Iterator<String> iter = urlParms.keySet().iterator();
					while ( iter.hasNext() ) {
						String key = iter.next();
						Object value = urlParms.get( key );
						if ( value instanceof String ) {
							params.put( key, new String[] { (String) value } );
						} else if ( value instanceof String[] ) {
							params.put( key, value );
						}
					}
				}

				// Solo mode is applied only when a portlet window is given, because it needs
				// portOid.
				if (isSolo) {
					// If solo, select it
					SoloAccessorFactory soloAccessorFactory = (SoloAccessorFactory) sms.getAccessorFactory(SoloAccessorFactory.class);
					soloAccessorController = soloAccessorFactory.getSoloAccessorController(url.getState());
					soloAccessorController.setSoloPortlet(portOid);
				}

				// Set the state
				PortletTargetAccessorFactory portletTargetAccessorFactory = (PortletTargetAccessorFactory) sms.getAccessorFactory(PortletTargetAccessorFactory.class);
				portletTargetAccessorController = portletTargetAccessorFactory
						.getPortletTargetAccessorController(url.getState());

				// isAction decides whether the window is made the action target or only the render
				// target.
				if (isAction)
					portletTargetAccessorController.setActionTarget(portOid);
				else
					portletTargetAccessorController.setRenderTarget(portOid);

			} else {
                // try to remove any residual action/render targets; the method may not exist in every portal version
				try {
					// Any failure here, from lookup to invoke, is logged and skipped, and building
					// the URL goes on.
					Method removePortletTarget = PortletTargetAccessorFactory.class.getMethod("removePortletTarget", new Class[] { StateHolderController.class } );
					PortletTargetAccessorFactory portletTargetAccessorFactory = (PortletTargetAccessorFactory) sms.getAccessorFactory(PortletTargetAccessorFactory.class);
					removePortletTarget.invoke( portletTargetAccessorFactory, new Object[] { url.getState() } );
				} catch ( Exception ex ) {
					LogEvent.writeLogEntry( 2, 0, ex );
				}
			}

			// newWindow is applied whether or not a portlet window was given.
			if ( newWindow ) {
				// include the state partition id to force creation of a new portlet state
				StatePartitionAccessorFactory statePartitionAccessorFactory = (StatePartitionAccessorFactory) sms.getAccessorFactory(StatePartitionAccessorFactory.class);
				statePartitionAccessorController = statePartitionAccessorFactory.getStatePartitionAccessorController(url.getState());
				statePartitionAccessorController.includeStatePartitionId();
			}

			// The finished state is written as text into the StringWriter, and that text is
			// returned.
			url.write(sw);
			String result = sw.toString();
            LogEvent.writeLogEntry(5, 3, "PortalURLGenerator.generatePortalURL generated URL: " + result);
			return result;

		} catch (StateException se) {
			// A StateException from any accessor or from writing the URL is logged and rethrown as
			// PortalURLException, and the finally block still disposes every controller.
			LogEvent.writeLogEntry(2, 0, se);
			throw new PortalURLException(se);
		} finally {
			// explicitly dispose the controllers and the URL factory
			if (selAccessorController != null)
				selAccessorController.dispose();
			if (portletAccessorController != null)
				portletAccessorController.dispose();
			if (soloAccessorController != null)
				soloAccessorController.dispose();
			if (portletTargetAccessorController != null)
				portletTargetAccessorController.dispose();
			if (statePartitionAccessorController != null)
				statePartitionAccessorController.dispose();
			// The URL factory is disposed after all the controllers that were built on this URL's
			// state.
			if (urlFactory != null)
				urlFactory.dispose();
		}
	}

}
