package com.valvatia.portlet.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valvatia.ibmportal.PortalPageUtil;
import com.valvatia.portlet.servlet.HttpServletRequestWrapper;
import com.valvatia.portlet.util.PortalUserInfoHandler;
import com.valvatia.webapp.util.UserInfo;

import java.util.Collections;
import java.util.List;

import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

import org.junit.Test;
import org.springframework.mock.web.portlet.MockPortalContext;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

/**
 * The WebSphere Portal jobs through the real portlet class, against the stand-in of stubs/. Its JNDI
 * factory is chosen before any adapter class loads (surefire runs each test class in a JVM of its own).
 */
public class WebSphereTest extends PortletTestSupport {

	static {
		// The access delegate class is also named by a system property, so it must be set before
		// the adapter reads it.
		System.setProperty("java.naming.factory.initial", "websphere.standin.StandinContextFactory");
		System.setProperty("valvatia.accessDelegate", "com.valvatia.portlet.util.WPJSR168AccessDelegate");
	}

	@Test
	public void userInfoFromPumaAndUserInfoMap() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/WPUser");
		MockRenderRequest request = new MockRenderRequest();
		// Only the nickname comes from the USER_INFO map; the mail and the distinguished name of
		// the page come from the directory.
		request.setAttribute(PortletRequest.USER_INFO, Collections.singletonMap("user.name.nickName", "Ali"));
		assertEquals("alice@standin.example|Ali|uid=alice,o=standin", show(portlet, request, "alice"));
		UserInfo info = new PortalUserInfoHandler().getUserInfo(new HttpServletRequestWrapper(request, context));
		assertEquals("Ali", info.getAttribute("user.name.nickName"));
		// The handler gives null for mail, which the USER_INFO map lacks.
		assertNull(info.getAttribute("mail"));
	}

	// bob is in staff and profiled as customers; pluto is in leads, nested in managers
	@Test
	public void profilesOfUsersGroupAndRole() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/WPProfiles");
		assertEquals("Denver|Austin", show(portlet, new MockRenderRequest(), "bob"));
		// A new session, so pluto does not get the model instance profiled for bob.
		session = new MockPortletSession(context);
		assertEquals("Chicago|Seattle", show(portlet, new MockRenderRequest(), "pluto"));
	}

	@Test
	public void directoryLookupsOfAccessDelegate() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/WPDirectory");
		assertEquals("uid=pluto,o=standin|Admin|leads,managers|alice,leads,pluto|bob|true",
				show(portlet, new MockRenderRequest(), "pluto"));
	}

	// secrets are per user and resource; slot types 3 and 4 read and keep slots but do not create them
	@Test
	public void credentialVaultSetGetRemove() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/WPVault");
		// The page shows user:password; the set stores u1 and p1 for alice and mailbox.
		assertEquals("u1:p1", show(portlet, new MockRenderRequest(), "alice", "res", "mailbox", "type", "1",
				"op", "set", "user", "u1", "password", "p1"));
		// Another user, or another resource, sees no secret.
		assertEquals("null:null", show(portlet, new MockRenderRequest(), "bob", "res", "mailbox", "type", "1"));
		assertEquals("null:null", show(portlet, new MockRenderRequest(), "alice", "res", "mail", "type", "1"));
		// A remove under type 3 keeps the secret and still reads it.
		assertEquals("u1:p1", show(portlet, new MockRenderRequest(), "alice", "res", "mailbox", "type", "3", "op", "remove"));
		// Type 2 does not see the secret kept under type 1.
		assertEquals("null:null", show(portlet, new MockRenderRequest(), "alice", "res", "mailbox", "type", "2", "op", "remove"));
		for (String type : new String[] { "3", "4" }) {
			String page = show(portlet, new MockRenderRequest(), "alice", "res", "calendar", "type", type,
					"op", "set", "user", "u1", "password", "p1");
			assertTrue(page, page.contains("no credential slot for resource calendar"));
		}
	}

	// the portal info version (6.1) turns single-portlet-refresh URLs on for ${AjaxURL/..}
	@Test
	public void portalAndSinglePortletRefreshURLs() throws Exception {
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/WPURL");
		// The portal info is given through the portal context, which the request needs along with
		// the portlet context.
		MockRenderRequest request = new MockRenderRequest(new MockPortalContext() {
			public String getPortalInfo() {
				return "IBM WebSphere Portal/6.1";
			}
		}, context);
		// This request attribute names the portal page the render is on.
		request.setAttribute("websphere.standin.page", "Shop");
		// The href escapes & as &amp;, and the target window is the default w9.
		assertEquals("<a href=\"/wps/myportal/Shop/w9?action=true&amp;map.Shop=w9&amp;p.bf_action=portal&amp;p.bf_keep=false\">",
				show(portlet, request, "alice"));
		action(portlet, PortletMode.VIEW, "bf_action", "portal");
		// The portal action makes the next render show the target URL: solo window, new partition,
		// help mode, minimized state, with the city variable as a parameter.
		assertEquals("/wps/myportal/Target/w9?solo=w9&partition=new&mode=help&state=minimized&p.city=Boston",
				show(portlet, new MockRenderRequest(), "alice"));
	}

	// portlet sessions of one user session on page A lose their model instances when page B renders
	@Test
	public void renderOnOtherPageRemovesCachedInstancesButExceptions() throws Exception {
		// a navigation look-up that failed once is tried again
		System.clearProperty("java.naming.factory.initial");
		// With no naming factory the page look-up fails and gives null; the look-up that follows
		// must still work.
		assertNull(PortalPageUtil.getPortalPageID(new MockRenderRequest(), new MockRenderResponse()));
		System.setProperty("java.naming.factory.initial", "websphere.standin.StandinContextFactory");
		// These exceptions are read when the portlets are initialised below, so they must be set
		// before and are cleared after, keeping them out of later tests.
		System.setProperty("valvatia.portlet.session.exceptions", "test/WPUser");
		System.setProperty("valvatia.portlet.session.page.exceptions", "page:Free");
		String handler = "com.valvatia.ibmportal.PortletSessionCleanupHandler";
		WebAppRunnerPortlet main = portlet(new WebAppRunnerPortlet(), "model", "test/Main",
				"valvatia.portlet.requestHandlerClass", handler);
		WebAppRunnerPortlet kept = portlet(new WebAppRunnerPortlet(), "model", "test/WPUser",
				"valvatia.portlet.requestHandlerClass", handler);
		System.clearProperty("valvatia.portlet.session.exceptions");
		System.clearProperty("valvatia.portlet.session.page.exceptions");
		// The order matters: the B render comes last, and drops main's instance from a's session
		// and empties its instance list, while test/WPUser is an excepted model.
		MockPortletSession a = onPage(main, "A", "w1"), k = onPage(kept, "A", "w2"), b = onPage(main, "B", "w3");
		assertNull(a.getAttribute("valvatia.webApp.Instance.test/Main"));
		assertTrue(((List) a.getAttribute("valvatia.portlet.instance.list", PortletSession.APPLICATION_SCOPE)).isEmpty());
		assertNotNull(k.getAttribute("valvatia.webApp.Instance.test/WPUser"));
		// Free is an excepted page, so rendering there leaves b's instance in place.
		onPage(main, "Free", "w4");
		assertNotNull(b.getAttribute("valvatia.webApp.Instance.test/Main"));
	}

	// renders the portlet in a window of the page, with a portlet session of its own in the one user session
	private MockPortletSession onPage(WebAppRunnerPortlet portlet, String page, String window) throws Exception {
		// Every portlet session reports the same ID, which ties them into one user session.
		session = new MockPortletSession(context) {
			public String getId() {
				return "user-session";
			}
		};
		MockRenderRequest request = new MockRenderRequest();
		request.setAttribute("websphere.standin.page", page);
		request.setWindowID(window);
		show(portlet, request, "alice");
		return session;
	}

	// renders as the user, in the request's window (else w9) with the namespace <window>_
	private String show(WebAppRunnerPortlet portlet, MockRenderRequest request, String user, String... params)
			throws Exception {
		request.setRemoteUser(user);
		if (request.getWindowID() == null) {
			// A request with no window gets w9, so the namespace becomes w9_.
			request.setWindowID("w9");
		}
		MockRenderResponse response = new MockRenderResponse();
		response.setNamespace(request.getWindowID() + "_");
		portlet.render(join(request, params), response);
		return response.getContentAsString();
	}
}
