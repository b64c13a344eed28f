/*
 * Extends the web app runner portlet with event handling, resource serving and resource-URL based
 * Ajax for a JSR 286 container. An event's payload goes to the model's own handler and, when the
 * model declares property broker events, to each linked child model registered for the event's
 * qualified name. A Serializable return value is published as a new event under the matched
 * action's output parameter. Resource requests go through the inherited doAction with an HTML
 * UTF-8 response and a smart refresh ID. When native Ajax is enabled, the back-channel and
 * partial-refresh URL mappers build resource URLs wrapped as PortletURL objects.
 */
package com.valvatia.portlet.adapter;

import com.valvatia.BSConfig;
import com.valvatia.builders.webapp.adapters.methods.C2AInfo;
import com.valvatia.methods.adapters.events.PropertyBrokerManager;
import com.valvatia.portlet.servlet.HttpServletRequestWrapper;
import com.valvatia.portlet.servlet.HttpServletRequestWrapper286;
import com.valvatia.portlet.servlet.HttpServletResponseWrapper;
import com.valvatia.portlet.servlet.HttpServletResponseWrapper286;
import com.valvatia.portlet.util.JSR286EventManager;
import com.valvatia.portlet.util.JSR286PBManager;
import com.valvatia.portlet.util.PortalURLMapper;
import com.valvatia.portlet.util.PortalURLMapper286;
import com.valvatia.portlet.util.XPDPBManager;
import com.valvatia.util.StringUtil;
import com.valvatia.webapp.LinkedModel;
import com.valvatia.webapp.WebApp;
import com.valvatia.webapp.WebAppAccess;
import com.valvatia.webapp.engine.WebAppRequestRunner;
import com.valvatia.webapp.util.URLMapper;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.portlet.EventRequest;
import javax.portlet.EventResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletMode;
import javax.portlet.PortletModeException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSecurityException;
import javax.portlet.PortletURL;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceServingPortlet;
import javax.portlet.ResourceURL;
import javax.portlet.WindowState;
import javax.portlet.WindowStateException;
import javax.xml.namespace.QName;

public class WebAppRunnerPortlet286 extends WebAppRunnerPortlet implements
		ResourceServingPortlet {
	/**
	 * process a portlet event
	 */
	public void processEvent(EventRequest request, EventResponse response)
			throws PortletException, IOException {
		// Any failure during event handling, including an IOException, is rewrapped as a
		// PortletException.
		try {
			doEvent(request, response, request.getEvent().getValue());
		} catch (Exception e) {
			throw new PortletException(e);
		}
	}

	public void serveResource(ResourceRequest request, ResourceResponse response)
			throws PortletException, IOException {
		// Content type and encoding are set before doAction so any output it writes is served as
		// UTF-8 HTML.
		response.setContentType("text/html");
		response.setCharacterEncoding("UTF-8");
		// The ID is namespace, then mode, then suffix; e.g. namespace "ns_" in view mode gives
		// "ns_view" followed by SMART_REFRESH_ID_SUFFIX.
		request.setAttribute("valvatia.smartRefreshID", response
				.getNamespace()
				+ request.getPortletMode() + SMART_REFRESH_ID_SUFFIX);
		doAction(request, response, false);
	}

	@Override
	protected HttpServletRequestWrapper wrapRequest(PortletRequest preq) {
		return new HttpServletRequestWrapper286(preq, getPortletContext());
	}

	@Override
	protected HttpServletResponseWrapper wrapResponse(PortletResponse presp) {
		return new HttpServletResponseWrapper286(presp);
	}

	/**
	 * subclass implementations should return the container type relevant to it
	 * 
	 * @return a string identifying container type
	 */
	@Override
	protected String getContainerType() {
		return "JSR286";
	}

	/**
	 * A null WebApp skips dispatch entirely. Children are tried only when the web app property
	 * valvatia.HasPropertyBrokerEvents is present, whatever its value.
	 */
	protected void doEvent(EventRequest request, EventResponse response,
			Object arg) throws IOException, PortletException {
		WebAppRequestRunner webAppRequestRunner = getModelInstance(request,
				response);

		WebApp webApp = webAppRequestRunner.getWebAppAccess().getWebApp();
		if (webApp != null) {
			// The string "self" is the target for the model itself; child dispatch passes the
			// child's WebAppAccess instead.
			fireEvent(request, response, webAppRequestRunner, webApp, "self",
					arg);
			if (webApp.getProperty("valvatia.HasPropertyBrokerEvents") != null) {
				fireChildEvent(request, response, webAppRequestRunner, webApp,
						arg);
			}
		}
	}

	/**
	 * Linked models without a valvatia.ProcessingEvents set, or whose instance lookup returns
	 * null, are skipped.
	 */
	private void fireChildEvent(EventRequest request, EventResponse response,
			WebAppRequestRunner webAppRequestRunner, WebApp webApp, Object arg)
			throws PortletException {
		WebAppAccess webAppAccess = webAppRequestRunner.getWebAppAccess();
		QName eventQname = request.getEvent().getQName();
		for (Iterator linkedModels = webApp.getLinkedModels(); linkedModels
				.hasNext();) {
			LinkedModel linkedModel = (LinkedModel) linkedModels.next();
			Set eventNames = (Set) linkedModel
					.getProperty("valvatia.ProcessingEvents");
			// Entries are the namespace URI joined directly to the local part with no separator,
			// e.g. namespace "urn:x" with local part "Ping" matches the entry "urn:xPing".
			if (eventNames != null
					&& eventNames.contains(eventQname.getNamespaceURI()
							+ eventQname.getLocalPart())) {
				WebAppAccess child = webAppAccess
						.getLinkedModelInstance(linkedModel.getName());
				if (child != null) {
					fireEvent(request, response, webAppRequestRunner, child
							.getWebApp(), child, arg);
				}
			}
		}
	}

	/**
	 * Does nothing when the web app has no C2A info. Otherwise it resolves the handler name, calls
	 * it through the inherited fireEvent overload with the event value as its only argument, and
	 * may publish the result as a new event.
	 */
	private void fireEvent(EventRequest request, EventResponse response,
			WebAppRequestRunner webAppRequestRunner, WebApp webApp,
			Object target, Object arg) throws PortletException {
		C2AInfo c2aInfo = C2AInfo.getC2AInfo(webApp);
		if (c2aInfo != null) {
			Object[] args = new Object[1];
			args[0] = arg;
			QName eventQname = request.getEvent().getQName();
			String eventName = getEventName(eventQname, c2aInfo);
			Object retVal = fireEvent(webAppRequestRunner, request, response,
					target, eventName, args);
			C2AInfo.ActionInfo actionInfo = c2aInfo.getActionInfo(eventName);
			if (actionInfo != null) {
				C2AInfo.ParameterInfo outputParam = actionInfo.getOutputParam();
				// A result is published only if the resolved action has an output parameter and
				// the value is Serializable; the new event's QName is that parameter's namespace
				// and name.
				if (retVal != null && outputParam != null
						&& retVal instanceof Serializable) {
					QName qname = new QName(outputParam.getNamespace(),
							outputParam.getName());
					response.setEvent(qname, (Serializable) retVal);
				}
			}
		}
	}

	/**
	 * Picks the first action whose input parameter matches both the namespace URI and local part
	 * of the event QName; with no match, the C2A info's own name is returned.
	 */
	private String getEventName(QName eventQname, C2AInfo c2aInfo) {
		String eventName = c2aInfo.getName();
		Iterator<C2AInfo.ActionInfo> actions = c2aInfo.getActions();
		while (actions.hasNext()) {
			C2AInfo.ActionInfo actionInfo = actions.next();
			C2AInfo.ParameterInfo parameter = actionInfo.getInputParam();
			if (parameter != null
					&& StringUtil.equals(eventQname.getNamespaceURI(),
							parameter.getNamespace())
					&& StringUtil.equals(eventQname.getLocalPart(), parameter
							.getName())) {
				eventName = actionInfo.getActionName();
				break;
			}
		}
		return eventName;
	}

	@Override
	protected PropertyBrokerManager getPropertyBrokerManager(
			PortletRequest portletRequest, PortletResponse portletResponse) {
		PropertyBrokerManager propertyBrokerManager = null;
		// XPD takes precedence; otherwise the inherited pbService field chooses between the
		// property broker manager and the plain JSR 286 event manager.
		if (isXPD) {
			propertyBrokerManager = new XPDPBManager(portletRequest);
		} else if (pbService != null) {
			propertyBrokerManager = new JSR286PBManager(portletRequest,
					portletResponse, pbService);
		} else {
			propertyBrokerManager = new JSR286EventManager(portletRequest,
					portletResponse);
		}

		return propertyBrokerManager;
	}

	@Override
	protected String getNamespace(PortletResponse portletResponse) {
		return portletResponse.getNamespace();
	}

	@Override
	protected PortalURLMapper createPortalURLMapper() {
		return new PortalURLMapper286();
	}

	@Override
	protected void setAjaxURLMappers(PortletRequest portletRequest,
			PortletResponse portletResponse) {

		// Use the resource URL if configured to do so.
		if (BSConfig.getPropertyBoolean(
				"valvatia.useNativeJSR286Ajax", true)) {
			// Every action URL this mapper builds is a ResourceActionURL over its portletResponse,
			// which copies the mapper's keep-current-page flag at construction.
			PortalURLMapper otherMapper = new PortalURLMapper() {
				@Override
				protected PortletURL createActionURL() {
					return new WebAppRunnerPortlet286.ResourceActionURL(
							this.portletResponse, this);
				}

				@Override
				protected boolean storeModelInRequest() {
					return true;
				}
			};
			otherMapper.setPortletRequest(portletRequest);
			otherMapper.setResponse(portletResponse);
			// The same mapper instance is registered under both attributes, so the flag set below
			// applies to both.
			portletRequest.setAttribute("valvatia.BackchannelURLMapper", otherMapper);
			portletRequest.setAttribute("valvatia.PartialPageRefreshURLMapper",
					otherMapper);
			// ResourceActionURL copies this flag when constructed, so only URLs created after this
			// call see it.
			otherMapper.setKeepCurrentPage(true);
		} else {
			super.setAjaxURLMappers(portletRequest, portletResponse);
		}
	}

	/**
	 * PortletURL facade over a ResourceURL. Parameters, the parameter map and the secure flag pass
	 * through to the resource URL. Mode, window state, properties, writing and public render
	 * parameter removal throw UnsupportedOperationException.
	 */
	private static class ResourceActionURL implements PortletURL {
		protected ResourceURL resourceURL;
		protected boolean keepCurrentPage;

		/**
		 * Creates a ResourceActionURL object that wraps a ResourceURL object.
		 * 
		 * @param portletResponse
		 *            either a RenderResponse or a ResourceResponse.
		 * @param mapper
		 *            supplies the keep-current-page setting.
		 * @throws ClassCastException
		 *             if the portletResponse is neither a RenderRespone or a
		 *             ResourceResponse.
		 */
		public ResourceActionURL(PortletResponse portletResponse,
				URLMapper mapper) {

			// Captured once, so later changes on the mapper do not affect this URL.
			keepCurrentPage = mapper.getKeepCurrentPage();

			if (portletResponse instanceof RenderResponse) {
				resourceURL = ((RenderResponse) portletResponse)
						.createResourceURL();
			} else if (portletResponse instanceof ResourceResponse) {
				resourceURL = ((ResourceResponse) portletResponse)
						.createResourceURL();
			} else {
				throw new ClassCastException(
						"cannot call createResourceURL on object of class "
								+ portletResponse.getClass().getName());
			}
		}

		@Override
		public void setParameter(String name, String value) {
			resourceURL.setParameter(name, value);
		}

		public void setParameter(String name, String[] values) {
			resourceURL.setParameter(name, values);
		}

		@Override
		public void setPortletMode(PortletMode portletMode)
				throws PortletModeException {
			// A JSR 286 ResourceURL carries no portlet mode or window state, so these setters and
			// getters are refused.
			throw new UnsupportedOperationException();
		}

		public void setParameters(Map<String, String[]> params) {
			resourceURL.setParameters(params);
		}

		@Override
		public void setSecure(boolean b) throws PortletSecurityException {
			this.resourceURL.setSecure(b);
		}

		@Override
		public void setWindowState(WindowState windowState)
				throws WindowStateException {
			throw new UnsupportedOperationException();
		}

		public void removePublicRenderParameter(String name) {
			throw new UnsupportedOperationException();
		}

		public void setProperty(String key, String value) {
			throw new UnsupportedOperationException();
		}

		public void addProperty(String key, String value) {
			throw new UnsupportedOperationException();
		}

		public void write(Writer out) {
			throw new UnsupportedOperationException();
		}

		public void write(Writer out, boolean escapeXML) {
			throw new UnsupportedOperationException();
		}

		public Map<String, String[]> getParameterMap() {
			return resourceURL.getParameterMap();
		}

		public PortletMode getPortletMode() {
			throw new UnsupportedOperationException();
		}

		public WindowState getWindowState() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			// Adds bf_keep each time the URL is rendered, e.g. a kept page yields bf_keep=true;
			// setParameter replaces an earlier value, so repeated calls don't accumulate it.
			resourceURL.setParameter("bf_keep", Boolean
					.toString(keepCurrentPage));
			return resourceURL.toString();
		}
	}
}
