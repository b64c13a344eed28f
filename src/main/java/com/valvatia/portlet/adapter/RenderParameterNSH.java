/*
 * Tracks the current page of each web app instance across portlet requests. On a render request
 * the page comes from a render parameter keyed by instance ID, falling back to a page set earlier
 * in the same request; other requests read the page stored on the instance. When portletModelOnly
 * is set, instances other than the portlet's own model always use their stored page.
 * setCurrentPage writes the page to the instance and, for eligible instances, to both a
 * per-request map and a map kept in the portlet session.
 */
package com.valvatia.portlet.adapter;

import com.valvatia.util.StringUtil;
import com.valvatia.webapp.engine.NavigationStateHandler;
import com.valvatia.webapp.engine.WebAppInstanceData;

import java.util.HashMap;
import java.util.Map;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;

public class RenderParameterNSH implements NavigationStateHandler {
	public static final String USE_RENDER_PARAMETERS_KEY = "valvatia.navigationState.useRenderParameters";

	private static final String PAGES_MAP_SESSION_KEY = "valvatia.currentPageMap";

	private static final String CURRENT_PAGE_PREFIX = "valvatia.currentPage.";

	private PortletRequest request;

	private PortletResponse response;

	private boolean portletModelOnly;

	// current pages per instance, kept in the portlet session
	private Map<String, String> pages;

	// current pages set during this request
	private Map<String, String> thisRequestPages = new HashMap<String, String>();

	public RenderParameterNSH(PortletRequest req, PortletResponse resp,
			boolean portletModelOnly) {
		this.request = req;
		this.response = resp;
		this.portletModelOnly = portletModelOnly;

		// The session's map is reused so pages stored on earlier requests persist; on first use a
		// new map is created and stored in the session.
		pages = (Map<String, String>) request.getPortletSession().getAttribute(
				PAGES_MAP_SESSION_KEY);
		if (pages == null) {
			pages = new HashMap<String, String>();
			request.getPortletSession().setAttribute(PAGES_MAP_SESSION_KEY,
					pages);
		}
	}

	Map<String, String> getPagesMap() {
		return pages;
	}

	/**
	 * True only when the session entry stored under the model name has the same instance ID as
	 * inst; a missing entry gives false.
	 */
	private boolean isPortletModel(WebAppInstanceData inst) {
		boolean portletModel = false;
		PortletSession session = request.getPortletSession();
		WebAppInstanceData portletInst = (WebAppInstanceData) session
				.getAttribute(StringUtil.strcat("valvatia.webApp.Instance.",
						inst.getWebApp().getModelName()));
		if (portletInst != null
				&& portletInst.getInstanceID().equals(inst.getInstanceID()))
			portletModel = true;
		return portletModel;
	}

	public String getCurrentPage(WebAppInstanceData inst) {
		String currentPage = null;

		// when portletModelOnly is set, only the portlet's own model reads its
		// page from the render parameters; other instances use their stored page
		if (request instanceof RenderRequest
				&& (!portletModelOnly || isPortletModel(inst))) {
			String instID = inst.getInstanceID();
			// The key is the prefix plus the instance ID, e.g. instance "a1" reads the parameter
			// valvatia.currentPage.a1.
			currentPage = request.getParameter(CURRENT_PAGE_PREFIX + instID);
			if (currentPage == null) {
				// Used only when the render parameter is absent, so a page set earlier in this
				// request still shows on the same render.
				currentPage = thisRequestPages.get(CURRENT_PAGE_PREFIX + instID);
			}
		} else {
			currentPage = inst.getCurrentPage();
		}
		return currentPage;
	}

	public void setCurrentPage(WebAppInstanceData inst, String currentPage) {
		inst.setCurrentPage(currentPage);

		if (!portletModelOnly || isPortletModel(inst)) {
			String instID = inst.getInstanceID();
			thisRequestPages.put(CURRENT_PAGE_PREFIX + instID, currentPage);
			// getPagesMap exposes this session-held map to other classes in the package.
			pages.put(CURRENT_PAGE_PREFIX + instID, currentPage);
		}

	}
}
