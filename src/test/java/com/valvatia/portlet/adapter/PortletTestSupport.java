/*
 * Gives subclasses one context, session and preferences per test instance. portlet() initialises a
 * real portlet with init parameters and a title bundle, and join() attaches the session and
 * preferences to any mock request. render and action build on join, so every request in a test
 * acts for the same user. A test starts a new session or preference set by reassigning the field
 * before its next request.
 */
package com.valvatia.portlet.adapter;

import java.util.ListResourceBundle;
import java.util.Locale;

import javax.portlet.GenericPortlet;
import javax.portlet.PortletMode;
import javax.portlet.PortletRequest;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletRequest;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

/**
 * Drives a real portlet class, initialised with a MockPortletConfig whose context is
 * target/test-classes (WEB-INF/models holds the test and product models), through one
 * user's session and preferences.
 */
public abstract class PortletTestSupport {

	/**
	 * The file-system loader resolves paths against target/test-classes on disk.
	 */
	protected MockPortletContext context = new MockPortletContext("target/test-classes", new FileSystemResourceLoader());
	/**
	 * These are fields rather than locals because join reads them on each call; a reassigned
	 * session or preferences object applies to every later request.
	 */
	protected MockPortletSession session = new MockPortletSession(context);
	protected MockPortletPreferences preferences = new MockPortletPreferences();

	protected <T extends GenericPortlet> T portlet(T portlet, String... initParams) throws Exception {
		final String name = portlet.getClass().getSimpleName();
		MockPortletConfig config = new MockPortletConfig(context, name);
		// The English bundle supplies javax.portlet.title as the portlet class's simple name, for
		// example WebAppRunnerPortlet.
		config.setResourceBundle(Locale.ENGLISH, new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] { { "javax.portlet.title", name } };
			}
		});
		// initParams is name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < initParams.length; i += 2) {
			config.addInitParameter(initParams[i], initParams[i + 1]);
		}
		// init reads the config, so the parameters and the bundle must be in place before this
		// call.
		portlet.init(config);
		return portlet;
	}

	protected <T extends PortletRequest> T join(T request, String... params) {
		// Separate branches for render requests, action requests and any other mock request such
		// as event or resource. Each one sets the session and preferences and adds params as name,
		// value pairs.
		if (request instanceof MockRenderRequest) {
			((MockRenderRequest) request).setSession(session);
			((MockRenderRequest) request).setPreferences(preferences);
			for (int i = 0; i < params.length; i += 2) {
				((MockRenderRequest) request).addParameter(params[i], params[i + 1]);
			}
		} else if (!(request instanceof MockActionRequest)) {
			((MockPortletRequest) request).setSession(session);
			((MockPortletRequest) request).setPreferences(preferences);
			for (int i = 0; i < params.length; i += 2) {
				((MockPortletRequest) request).addParameter(params[i], params[i + 1]);
			}
		} else {
			((MockActionRequest) request).setSession(session);
			((MockActionRequest) request).setPreferences(preferences);
			for (int i = 0; i < params.length; i += 2) {
				((MockActionRequest) request).addParameter(params[i], params[i + 1]);
			}
		}
		return request;
	}

	/**
	 * Renders in the given mode with the request parameters and returns what the portlet wrote.
	 */
	protected String render(WebAppRunnerPortlet portlet, PortletMode mode, String... params) throws Exception {
		MockRenderResponse response = new MockRenderResponse();
		portlet.render(join(new MockRenderRequest(mode), params), response);
		return response.getContentAsString();
	}

	/**
	 * Returns the response so tests can read the render parameters, events and portlet mode the
	 * action set.
	 */
	protected MockActionResponse action(WebAppRunnerPortlet portlet, PortletMode mode, String... params)
			throws Exception {
		MockActionResponse response = new MockActionResponse();
		portlet.processAction(join(new MockActionRequest(mode), params), response);
		return response;
	}
}
