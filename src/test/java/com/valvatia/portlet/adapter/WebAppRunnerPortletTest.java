/*
 * Checks the basic render and action cycle of WebAppRunnerPortlet against test/Main and a few
 * special models. It covers the start page, an action link and running it, an unknown action
 * reported on the next render only, the message when no model is set, a model that fails to
 * generate, and JSP pages included through the dispatcher.
 */
package com.valvatia.portlet.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.portlet.PortletMode;

import org.junit.Test;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

/**
 * The engine core through the real portlet class: view, action, errors and the product models.
 */
public class WebAppRunnerPortletTest extends PortletTestSupport {

	@Test
	public void viewShowsStartPageWithVariable() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/Main");
		String page = render(portlet, PortletMode.VIEW);
		assertTrue(page, page.contains("<p>City: Boston</p>"));
	}

	@Test
	public void actionLinkRunsActionWithInputs() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/Main");
		String page = render(portlet, PortletMode.VIEW);
		// The href is the mock response's action URL, and bf_action=next must appear among its
		// parameters.
		String link = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">next"));
		assertTrue(link, link.startsWith("http://localhost/mockportlet?urlType=action"));
		assertTrue(link, link.contains("bf_action=next"));
		action(portlet, PortletMode.VIEW, "bf_action", "next", "city", "Chicago");
		assertEquals("<p>Other page of Chicago</p>", render(portlet, PortletMode.VIEW));
	}

	@Test
	public void unknownActionShowsErrorOnNextRender() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/Main");
		render(portlet, PortletMode.VIEW);
		action(portlet, PortletMode.VIEW, "bf_action", "nowhere");
		// The error appears only on the first render after the failed action; the render after
		// that shows the start page again.
		String page = render(portlet, PortletMode.VIEW);
		assertTrue(page, page.contains("valvatia-error") && page.contains("has no action nowhere"));
		assertTrue(render(portlet, PortletMode.VIEW).contains("City: Boston"));
	}

	@Test
	public void noModelShowsModelNotSet() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet());
		assertTrue(render(portlet, PortletMode.VIEW).contains("No model is set"));
	}

	@Test
	public void generationErrorStillGivesPortletInfo() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/Broken");
		// test/Broken fails to generate, yet edit mode still renders City: Boston.
		assertTrue(render(portlet, PortletMode.EDIT).contains("City: Boston"));
	}

	@Test
	public void jspPageIsIncludedThroughTheRequestDispatcher() throws Exception {
		for (WebAppRunnerPortlet portlet : new WebAppRunnerPortlet[] { new WebAppRunnerPortlet(),
				new WebAppRunnerPortlet286() }) {
			portlet(portlet, "model", "test/Jsp");
			MockRenderResponse response = new MockRenderResponse();
			portlet.render(join(new MockRenderRequest()), response);
			// Both portlet classes include the JSP rather than writing content, so the included
			// URL is what gets checked.
			assertEquals("/jsp/form.jsp", response.getIncludedUrl());
		}
	}
}
