/*
 * Runs the models test/Comm and test/Shared through WebAppRunnerPortlet and WebAppRunnerPortlet286
 * to check what a model receives and publishes. It covers typed click-to-action arguments,
 * incoming and outgoing events, a resource request served from an Ajax link, a multipart upload, a
 * variable shared between portlets and the container-specific helpers. Each test builds its
 * portlets with portlet() from PortletTestSupport and attaches the one session and preferences of
 * the test with join(). It then asserts on request attributes, response events, render parameters
 * or the rendered content.
 */
package com.valvatia.portlet.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvatia.portlet.util.XPDPBManager;

import java.net.URLDecoder;

import javax.portlet.PortletMode;
import javax.portlet.PortletSession;
import javax.portlet.ResourceURL;
import javax.xml.namespace.QName;

import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockEvent;
import org.springframework.mock.web.portlet.MockEventRequest;
import org.springframework.mock.web.portlet.MockEventResponse;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

/**
 * Portlet communication through the real portlet classes (model test/Comm): click-to-action,
 * JSR-286 events and resources, uploads, shared data and the helpers for models.
 */
public class CommunicationTest extends PortletTestSupport {

	/**
	 * Namespace of every event QName in these tests; the event names days, forecast, refreshed and
	 * city are matched under it.
	 */
	private static final String NS = "http://acme";

	// the String parameter reaches the C2A event as the Input's xsd:int
	@Test
	public void clickToActionGetsTypedArgumentAndSetsOutput() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/Comm");
		// ACTION_NAME selects the click-to-action Forecast, and days arrives as the String "3".
		// The expected "Integer:3" in the forecast attribute gives the class and value after
		// conversion to the Input's xsd:int, which TypeMapping maps to Integer.
		MockActionRequest request = join(new MockActionRequest(PortletMode.VIEW), "ACTION_NAME", "Forecast",
				"days", "3");
		portlet.processAction(request, new MockActionResponse());
		assertEquals("Integer:3", request.getAttribute("forecast"));
	}

	// the event named by the C2A Input, and the linked model's event by its C2A name
	@Test
	public void eventFiresModelAndLinkedModelEventsAndPublishesOutputs() throws Exception {
		WebAppRunnerPortlet286 portlet = portlet(new WebAppRunnerPortlet286(), "model", "test/Comm");
		MockEventResponse response = new MockEventResponse();
		// The incoming payload is already the Integer 5, and it must come out on both forecast,
		// the model's own output, and refreshed, the linked model's event.
		portlet.processEvent(join(new MockEventRequest(new MockEvent(new QName(NS, "days"), 5))), response);
		assertEquals("Integer:5", response.getEvent(new QName(NS, "forecast")));
		assertEquals("Integer:5", response.getEvent(new QName(NS, "refreshed")));
	}

	// Action publish through JSR286EventManager
	@Test
	public void actionPublishesEvent() throws Exception {
		WebAppRunnerPortlet286 portlet = portlet(new WebAppRunnerPortlet286(), "model", "test/Comm");
		// Renders first, then posts next with city=Chicago and reads the event the action
		// published back from the action response.
		render286(portlet);
		MockActionResponse response = action(portlet, PortletMode.VIEW, "bf_action", "next", "city", "Chicago");
		assertEquals("Chicago", response.getEvent(new QName(NS, "city")));
	}

	// the AjaxURL is a resource URL; serving it writes the action's page and keeps the current page
	@Test
	public void ajaxLinkServesActionPageAndKeepsCurrentPage() throws Exception {
		WebAppRunnerPortlet286 portlet = portlet(new WebAppRunnerPortlet286(), "model", "test/Comm");
		String page = render286(portlet);
		// Cuts the href of the link whose text is next, from after href=" up to the quote before
		// the text.
		String link = page.substring(page.indexOf("href=\"") + 6, page.indexOf("\">next"));
		// The Ajax link must be a resource URL and must carry bf_keep=true as a parameter.
		assertTrue(link, link.contains("?resourceID=") && link.contains("param_bf_keep=true"));
		MockResourceRequest request = join(new MockResourceRequest(), "city", "Denver");
		// The part after the first ';' holds ';'-separated param_name=value pairs, URL-encoded.
		// Each pair loses its prefix, and both halves are decoded into a resource request
		// parameter.
		for (String param : link.substring(link.indexOf(';') + 1).split(";")) {
			String[] pair = param.substring("param_".length()).split("=");
			request.addParameter(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
		}
		MockResourceResponse response = new MockResourceResponse();
		portlet.serveResource(request, response);
		// The response body is the action's page built with city Denver. The next render still
		// shows the main page with City: Denver, so serving the resource did not move the current
		// page.
		assertEquals("<p>Other page of Denver</p>", response.getContentAsString());
		assertTrue(render286(portlet).contains("City: Denver"));
	}

	// MockResourceURL.toString needs a resource ID, which the portlet leaves unset as JSR-286 allows
	private String render286(WebAppRunnerPortlet286 portlet) throws Exception {
		MockRenderResponse response = new MockRenderResponse() {
			public ResourceURL createResourceURL() {
				ResourceURL url = super.createResourceURL();
				// An empty ID is enough for toString to work, and the rendered link still contains
				// ?resourceID=.
				url.setResourceID("");
				return url;
			}
		};
		portlet.render(join(new MockRenderRequest(PortletMode.VIEW)), response);
		return response.getContentAsString();
	}

	@Test
	public void multipartFieldAndFileBecomeInputs() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/Comm");
		render(portlet, PortletMode.VIEW);
		MockActionRequest request = join(new MockActionRequest(PortletMode.VIEW), "bf_action", "upload");
		// A hand-built multipart body with boundary XyZ: a text field comment=hello and a file
		// field upload (a.txt) holding "file text". The CRLF line ends and the closing --XyZ--
		// follow the multipart format.
		request.setContentType("multipart/form-data; boundary=XyZ");
		request.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"comment\"\r\n\r\nhello\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nfile text\r\n--XyZ--\r\n").getBytes("UTF-8"));
		portlet.processAction(request, new MockActionResponse());
		// The page joins both inputs with '|', which shows that the field value and the file
		// content each became an action input.
		assertEquals("hello|file text", render(portlet, PortletMode.VIEW));
	}

	// a shared variable set in one portlet is read by another portlet of the session
	@Test
	public void sharedVariableReachesOtherPortlet() throws Exception {
		WebAppRunnerPortlet writer = portlet(new WebAppRunnerPortlet(), "model", "test/Comm");
		render(writer, PortletMode.VIEW);
		action(writer, PortletMode.VIEW, "bf_action", "share", "note", "hi");
		// A different portlet class and model; the writer and reader share only the test's session
		// and preferences objects.
		WebAppRunnerPortlet reader = portlet(new WebAppRunnerPortlet286(), "model", "test/Shared");
		assertEquals("<p>Note: hi</p>", render(reader, PortletMode.VIEW));
	}

	// the helper of the container type (JSR-168 has no namespace in an action) and the outer session accessor
	@Test
	public void helpersFollowContainerType() throws Exception {
		WebAppRunnerPortlet portlet168 = portlet(new WebAppRunnerPortlet(), "model", "test/Comm");
		render(portlet168, PortletMode.VIEW);
		// A JSR-168 action has no namespace, so the model's ns render parameter is the string
		// "null". The helper's simple class name lands in the application scope of the portlet
		// session.
		assertEquals("null", action(portlet168, PortletMode.VIEW, "bf_action", "helpers").getRenderParameter("ns"));
		assertEquals("PortletAdapterHelper168", session.getAttribute("helper", PortletSession.APPLICATION_SCOPE));
		MockActionResponse response = new MockActionResponse();
		// The 286 portlet's action response has the namespace ns1, and the model copies it into
		// the ns render parameter.
		response.setNamespace("ns1");
		portlet(new WebAppRunnerPortlet286(), "model", "test/Comm")
				.processAction(join(new MockActionRequest(PortletMode.VIEW), "bf_action", "helpers"), response);
		assertEquals("ns1", response.getRenderParameter("ns"));
		assertEquals("PortletAdapterHelper286", session.getAttribute("helper", PortletSession.APPLICATION_SCOPE));
	}

	// Lotus Expeditor is absent: XPDPBManager directly
	@Test
	public void xpdManagerPutsEventInRequest() {
		MockActionRequest request = new MockActionRequest();
		XPDPBManager manager = new XPDPBManager(request);
		// Wires count as active for city both with and without a namespace; setEvent stores the
		// value as a request attribute named after the event.
		assertTrue(manager.areWiresActive("city") && manager.areWiresActive(NS, "city"));
		manager.setEvent(null, "city", NS, "Boston");
		assertEquals("Boston", request.getAttribute("city"));
	}
}
