/*
 * Runs test/Custom through WebAppRunnerPortlet to check where each customizing mode stores values
 * in the preferences and which value the view then shows. Keys are a prefix plus profile
 * set:variable: bpf. for defaults, bpf_edit. for edit mode and bpf_config. for config mode.
 * Edit-defaults mode put city and unit under wpf_edit_defaults. but lang under bpf_edit.. The
 * update helper renders a mode's form, posts Update and expects view mode back. Other tests cover
 * clearing data, help, title, render-parameter navigation and the precedence of explicit profile,
 * preferences and selection handler.
 */
package com.valvatia.portlet.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.portlet.PortletMode;
import javax.portlet.ReadOnlyException;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;

/**
 * Customizing (edit, edit-defaults and config modes), help, title, render-parameter
 * navigation and profile selection, through the real portlet class and test/Custom, whose
 * variables city, unit and lang take the profile sets CustomCity (selection handler picks
 * Tokyo), CustomUnit and CustomLang.
 */
public class CustomizingTest extends PortletTestSupport {

	/**
	 * PortletMode has no constants for these two modes, so they are built from their names.
	 */
	private static final PortletMode EDIT_DEFAULTS = new PortletMode("edit_defaults");
	private static final PortletMode CONFIG = new PortletMode("config");

	/*
	 * Preferences as a portal keeps them: reset restores the portlet.xml value (bpf.CustomCity:city
	 * is Boston there) and the names come in the portal's own order (here the reverse of setting).
	 */
	@Before
	public void portalPreferences() {
		preferences = new MockPortletPreferences() {
			public void reset(String key) throws ReadOnlyException {
				super.reset(key);
				// Only this key has a portlet.xml value, so only it comes back as Boston; any
				// other key stays removed after reset.
				if (key.equals("bpf.CustomCity:city")) {
					setValue(key, "Boston");
				}
			}

			public Enumeration<String> getNames() {
				// Reversing the names means a test passes only if the portlet does not depend on
				// the order in which values were set.
				List<String> names = Collections.list(super.getNames());
				Collections.reverse(names);
				return Collections.enumeration(names);
			}
		};
	}

	private WebAppRunnerPortlet custom(String... initParams) throws Exception {
		// Puts model=test/Custom before the extra pairs; for example, custom("requiresConfigure",
		// "true") gives model, test/Custom, requiresConfigure, true.
		String[] params = Arrays.copyOf(new String[] { "model", "test/Custom" }, 2 + initParams.length);
		System.arraycopy(initParams, 0, params, 2, initParams.length);
		return portlet(new WebAppRunnerPortlet(), params);
	}

	// renders the mode's form, posts Update with the fields in that mode, and renders view
	private String update(WebAppRunnerPortlet portlet, PortletMode mode, String... fields) throws Exception {
		String form = render(portlet, mode);
		// fields is name, value pairs and must not be empty. The form must post Update and hold an
		// input named after the first name, such as CustomCity:city.
		assertTrue(form, form.contains("bf_action=Update") && form.contains("name=\"" + fields[0] + "\""));
		String[] params = Arrays.copyOf(new String[] { "bf_action", "Update" }, 2 + fields.length);
		System.arraycopy(fields, 0, params, 2, fields.length);
		// After Update the action must switch the portlet back to view mode.
		assertEquals(PortletMode.VIEW, action(portlet, mode, params).getPortletMode());
		return render(portlet, PortletMode.VIEW);
	}

	@Test
	public void editUpdateStoresEditValueAndViewShowsIt() throws Exception {
		preferences.setValue("bpf.CustomCity:city", "Boston");
		WebAppRunnerPortlet portlet = custom();
		assertEquals("<p>Boston C en</p>", render(portlet, PortletMode.VIEW));
		// The edit value Rome is stored under bpf_edit., and view then shows it in place of the
		// default Boston.
		assertEquals("<p>Rome C en</p>", update(portlet, PortletMode.EDIT, "CustomCity:city", "Rome"));
		assertEquals("Rome", preferences.getValue("bpf_edit.CustomCity:city", null));
		assertTrue(render(portlet, PortletMode.EDIT).contains("value=\"Rome\""));
	}

	@Test
	public void editDefaultsStoresEditDefaultsSetsApart() throws Exception {
		preferences.setValue("bpf.CustomCity:city", "Boston");
		preferences.setValue("bpf.CustomUnit:unit", "C");
		preferences.setValue("bpf.CustomLang:lang", "en");
		String page = update(custom(), EDIT_DEFAULTS, "CustomCity:city", "Rome", "CustomUnit:unit", "F",
				"CustomLang:lang", "fr");
		assertEquals("<p>Rome F fr</p>", page);
		// Edit-defaults keeps city and unit apart from personal edit values: no bpf_edit. city is
		// written, although lang does go there.
		assertEquals("Rome", preferences.getValue("wpf_edit_defaults.CustomCity:city", null));
		assertEquals("F", preferences.getValue("wpf_edit_defaults.CustomUnit:unit", null));
		assertEquals("fr", preferences.getValue("bpf_edit.CustomLang:lang", null));
		assertNull(preferences.getValue("bpf_edit.CustomCity:city", null));
	}

	@Test
	public void requiresConfigureUntilConfigUpdate() throws Exception {
		preferences.setValue("bpf.CustomCity:city", "Boston");
		WebAppRunnerPortlet portlet = custom("requiresConfigure", "true");
		// requiresConfigure shows a not-configured message until a config-mode Update. That Update
		// stores the city under bpf_config. and sets isPortletConfigured to "true".
		assertTrue(render(portlet, PortletMode.VIEW).contains("has not been configured"));
		assertEquals("<p>Rome C en</p>", update(portlet, CONFIG, "CustomCity:city", "Rome"));
		assertEquals("Rome", preferences.getValue("bpf_config.CustomCity:city", null));
		assertEquals("true", preferences.getValue("isPortletConfigured", null));
		assertTrue(render(portlet, CONFIG).contains("value=\"Rome\""));
	}

	@Test
	public void clearPortletDataDropsCustomizing() throws Exception {
		preferences.setValue("bpf_edit.CustomCity:city", "Paris");
		WebAppRunnerPortlet portlet = custom();
		assertEquals("<p>Paris C en</p>", render(portlet, PortletMode.VIEW));
		// clearPortletData comes with the Update, so the stored Paris and the submitted Rome are
		// both dropped. With no default set in this test, the view falls back to the selection
		// handler's Tokyo.
		String page = update(portlet, PortletMode.EDIT, "CustomCity:city", "Rome", "clearPortletData", "true");
		assertEquals("<p>Tokyo C en</p>", page);
		assertNull(preferences.getValue("bpf_edit.CustomCity:city", null));
	}

	@Test
	public void helpShowsHelpPageOrMessage() throws Exception {
		WebAppRunnerPortlet portlet = custom();
		render(portlet, PortletMode.VIEW);
		// The help page of test/Custom shows the current city; test/Main has no help page, so its
		// help mode shows a message instead.
		assertEquals("<p>Help for Tokyo</p>", render(portlet, PortletMode.HELP));
		portlet = portlet(new WebAppRunnerPortlet(), "model", "test/Main");
		render(portlet, PortletMode.VIEW);
		assertTrue(render(portlet, PortletMode.HELP).contains("No help page"));
	}

	@Test
	public void titleEventGivesTitleWithTrialMark() throws Exception {
		// fire.title.event makes the render set the response title. The expected title is the
		// model's text, three spaces and the development-use mark.
		preferences.setValue("fire.title.event", "true");
		MockRenderResponse response = new MockRenderResponse();
		custom().render(join(new MockRenderRequest(PortletMode.VIEW)), response);
		assertEquals("Weather in Tokyo   (For Development Use Only)", response.getTitle());
	}

	@Test
	public void renderParameterCarriesCurrentPage() throws Exception {
		// With useRenderParameters the current page travels in a render parameter that the next
		// render reads.
		WebAppRunnerPortlet portlet = portlet(new WebAppRunnerPortlet(), "model", "test/Main",
				"valvatia.navigationState.useRenderParameters", "true");
		render(portlet, PortletMode.VIEW);
		MockActionResponse response = action(portlet, PortletMode.VIEW, "bf_action", "next", "city", "Chicago");
		// The action sets exactly one render parameter, named valvatia.currentPage. plus a suffix,
		// whose value other is the page that next went to.
		assertEquals(1, response.getRenderParameterMap().size());
		String key = response.getRenderParameterMap().keySet().iterator().next();
		assertTrue(key, key.startsWith("valvatia.currentPage."));
		assertEquals("other", response.getRenderParameter(key));
		// Passing the parameter back chooses the page: other shows Chicago's page, and main shows
		// the start page with the stored city Chicago.
		assertEquals("<p>Other page of Chicago</p>", render(portlet, PortletMode.VIEW, key, "other"));
		assertTrue(render(portlet, PortletMode.VIEW, key, "main").contains("City: Chicago"));
	}

	@Test
	public void explicitProfileBeatsPreferencesBeatSelectionHandler() throws Exception {
		WebAppRunnerPortlet portlet = custom();
		assertEquals("<p>Tokyo C en</p>", render(portlet, PortletMode.VIEW));
		// A fresh session before each step makes the profile be chosen again. With no preference
		// the handler gives Tokyo, bpf.CustomCity:city=Rome beats it, and
		// bpf._explicit_profile:CustomCity=Paris beats both.
		session = new MockPortletSession(context);
		preferences.setValue("bpf.CustomCity:city", "Rome");
		assertEquals("<p>Rome C en</p>", render(portlet, PortletMode.VIEW));
		session = new MockPortletSession(context);
		preferences.setValue("bpf._explicit_profile:CustomCity", "Paris");
		assertEquals("<p>Paris C en</p>", render(portlet, PortletMode.VIEW));
	}
}
