/*
 * Runs a model instance kept in the HTTP session, making it with profile-derived variable values
 * on first use. doRequest resolves the action to a page, runs the action's method by reflection,
 * publishes a variable, records the current page and renders it. doFireEvent runs an event's
 * method and may evaluate a return template instead. Both push the WebAppAccess on
 * CurrentWebAppAccessStack for the call and pop it in a finally. The current page goes through a
 * NavigationStateHandler found in the request, else the instance, and page text expands
 * WebAppUtils.PLACEHOLDER matches.
 */
package com.valvatia.webapp.engine;

import com.valvatia.methods.adapters.events.PropertyBrokerManager;
import com.valvatia.profiles.Profile;
import com.valvatia.profiles.ProfileSet;
import com.valvatia.profiles.ProfileSetStorageManager;
import com.valvatia.profiles.ProfileValue;
import com.valvatia.profiles.SelectionHandlerBase;
import com.valvatia.util.StringUtil;
import com.valvatia.webapp.RequestInputs;
import com.valvatia.webapp.Variable;
import com.valvatia.webapp.WebApp;
import com.valvatia.webapp.WebAppAccess;
import com.valvatia.webapp.util.URLMapper;
import com.valvatia.webapp.util.UserInfo;
import com.valvatia.webapp.util.UserInfoHandlerFactory;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * Runs model instances: their actions, events and pages.
 */
public class WebAppRunner {

	/**
	 * Session attribute prefix; model Shop is stored under valvatia.webApp.Instance.Shop, so a
	 * session holds at most one instance per model name.
	 */
	public static final String INSTANCE_KEY_PREFIX = "valvatia.webApp.Instance.";
	/**
	 * An actionName equal to this re-renders the current page without running any action.
	 */
	public static final String SHOW_CURRENT_PAGE = "_valvatia_show_current_page";
	/**
	 * Request attribute; the value silent makes doRequest skip writing the page.
	 */
	private static final String RENDERING_MODE_KEY = "valvatia.webapp.engine.WebAppAccessImpl.RENDERING_MODE_KEY";
	/**
	 * Request attribute; Boolean.TRUE makes doRequest leave the current page unchanged.
	 */
	private static final String KEEP_CURRENT_PAGE_KEY = "valvatia.webapp.engine.WebAppAccessImpl.KEEP_CURRENT_PAGE_KEY";

	private static final WebAppRunner INSTANCE = new WebAppRunner();

	/**
	 * The config is not read; every caller shares one runner, which has no instance fields.
	 */
	public static WebAppRunner getInstance(ServletConfig config) {
		return INSTANCE;
	}

	/**
	 * Runs the action (a page name shows that page) on the model's instance in the
	 * session and writes the resulting page, unless the rendering mode is silent.
	 */
	public void doRequest(HttpServletRequest req, HttpServletResponse res, String modelName, String actionName,
			String profileName, RequestInputs requestInputs) throws IOException {
		WebAppAccess wa = getWebAppRequestRunner(req, res, modelName, profileName, requestInputs).getWebAppAccess();
		HttpServletRequest request = wa.getHttpServletRequest();
		WebApp webApp = wa.getWebApp();
		// Pushed before any model code runs, so that code can reach this instance through
		// CurrentWebAppAccessStack.peek; the finally pops it even when the action throws.
		CurrentWebAppAccessStack.push(wa);
		try {
			String page = actionName;
			// Resolution order: the show-current-page marker first, then a page name shown as is,
			// then an action name; a name matching none of these is an error.
			if (SHOW_CURRENT_PAGE.equals(actionName)) {
				page = getCurrentPage(wa);
			} else if (webApp.getPage(actionName) == null) {
				WebApp.Part action = webApp.getAction(actionName);
				if (action == null) {
					throw new WebAppRuntimeException("Model " + webApp.getModelName() + " has no action " + actionName);
				}
				// The request input with the same name as the assign attribute is copied into that
				// variable before the method runs, so the method sees the new value.
				if (action.get("assign") != null) {
					wa.setVariable(action.get("assign"), requestInputs.getInputValue(action.get("assign")));
				}
				// With no method attribute invoke returns null, so an action may only assign and
				// navigate.
				invoke(action.get("method"), wa, new Object[0]);
				publish(wa, action);
				// Without a page attribute the action stays on the current page, read through the
				// NavigationStateHandler when the request has one.
				page = action.get("page") != null ? action.get("page") : getCurrentPage(wa);
			}
			// Compared with Boolean.TRUE, so a missing attribute or any other value still records
			// the page.
			if (!Boolean.TRUE.equals(request.getAttribute(KEEP_CURRENT_PAGE_KEY))) {
				setCurrentPage(wa, page);
			}
			// A null page writes nothing, e.g. SHOW_CURRENT_PAGE on a new instance of a model that
			// has no pages.
			if (!"silent".equals(request.getAttribute(RENDERING_MODE_KEY)) && page != null) {
				writePage(wa, webApp.getPage(page));
			}
		} finally {
			CurrentWebAppAccessStack.pop();
		}
	}

	/**
	 * @return a runner for the model's instance in the session, made when there is none
	 */
	public WebAppRequestRunner getWebAppRequestRunner(HttpServletRequest req, HttpServletResponse res,
			String modelName, String profileName, RequestInputs requestInputs) {
		String key = INSTANCE_KEY_PREFIX + modelName;
		// The instance is looked up per session and model name, so profileName only matters when
		// the instance is first made; later requests reuse the stored values.
		WebAppInstanceData instance = (WebAppInstanceData) req.getSession().getAttribute(key);
		if (instance == null) {
			instance = createInstance(req, modelName, profileName);
			req.getSession().setAttribute(key, instance);
		}
		// A new WebAppAccess is made on each call, binding the stored instance to this request,
		// response and inputs.
		return new WebAppRequestRunner(new WebAppAccess(instance, req, res, requestInputs));
	}

	/**
	 * Fires the model's event on the runner's instance ("self") or on the given WebAppAccess.
	 * @return the event's value; null when the model has no such event
	 */
	public Object doFireEvent(WebAppRequestRunner runner, Object target, String eventName, Object[] args)
			throws IOException {
		// The string self picks the runner's own instance; any other target has to be a
		// WebAppAccess.
		WebAppAccess wa = "self".equals(target) ? runner.getWebAppAccess() : (WebAppAccess) target;
		WebApp.Part event = wa.getWebApp().getEvent(eventName);
		// An unknown event is not an error: the caller gets null and nothing is pushed.
		if (event == null) {
			return null;
		}
		CurrentWebAppAccessStack.push(wa);
		try {
			if (event.get("assign") != null) {
				// The first argument becomes the assigned variable's value; null or empty args
				// assign null.
				wa.setVariable(event.get("assign"), args != null && args.length > 0 ? args[0] : null);
			}
			// The method's return value is the result unless a return template replaces it below.
			Object result = invoke(event.get("method"), wa, args);
			if (event.get("return") != null) {
				// The return template is expanded like page text, so the result becomes an escaped
				// String; e.g. a return of ${Variables/count} with count 3 gives "3".
				result = evaluate(wa, event.get("return"));
			}
			// An event only records the new page; unlike doRequest it writes nothing to the
			// response.
			if (event.get("page") != null) {
				setCurrentPage(wa, event.get("page"));
			}
			return result;
		} finally {
			CurrentWebAppAccessStack.pop();
		}
	}

	/**
	 * Writes the error's message to the response.
	 */
	public void reportUnhandledError(HttpServletRequest req, HttpServletResponse res, String message,
			Throwable thr) throws IOException {
		// Walks to the innermost cause, whose message is used when no message is given; thr must
		// not be null.
		Throwable cause = thr;
		while (cause.getCause() != null) {
			cause = cause.getCause();
		}
		// Text used: the given message, else the root cause's message, else its toString,
		// HTML-escaped before it goes into the div.
		String text = message != null ? message : cause.getMessage() != null ? cause.getMessage() : cause.toString();
		res.getWriter().write("<div class=\"valvatia-error\">" + WebAppUtils.escapeHTML(text) + "</div>");
	}

	public boolean isMultipartRequest(HttpServletRequest req) {
		return FileUploadBase.isMultipartContent(new ServletRequestContext(req));
	}

	/**
	 * Adds the form fields and files of a multipart request to the inputs; a file's
	 * value is its content as text.
	 */
	public void getRequestProcessUploadData(HttpServletRequest req, RequestInputsImpl inputs, boolean isViewRequest,
			String modelName) throws IOException {
		// The LinkedHashMap keeps fields in request order and gathers repeated names into one
		// list, e.g. two files under field doc become one list of two strings.
		Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		try {
			// Form fields and file contents alike are decoded with the request's character
			// encoding, or with UTF-8 when the request names none.
			String encoding = req.getCharacterEncoding() != null ? req.getCharacterEncoding() : "UTF-8";
			for (Object o : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(req)) {
				FileItem item = (FileItem) o;
				if (!values.containsKey(item.getFieldName())) {
					values.put(item.getFieldName(), new ArrayList<String>());
				}
				values.get(item.getFieldName()).add(item.getString(encoding));
			}
		} catch (FileUploadException e) {
			// Parse errors become unchecked, while an IOException from decoding an item passes
			// through.
			throw new WebAppRuntimeException(e);
		}
		// Each field replaces any earlier inputs of that name in the given RequestInputsImpl.
		for (Map.Entry<String, List<String>> entry : values.entrySet()) {
			inputs.setNamedInputs(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Makes an instance of the model; each variable bound to a profile entry takes the
	 * value of the profile selected for its profile set.
	 */
	public static WebAppInstanceData createInstance(HttpServletRequest req, String modelName, String profileName) {
		WebApp webApp = WebAppUtils.getWebApp(modelName, profileName);
		WebAppInstanceData instance = new WebAppInstanceData(webApp);
		ProfileSetStorageManager storage = new ProfileSetStorageManager();
		// Only variables bound to a profile get a stored value; the others fall back to their
		// model default through WebAppAccess.getVariable.
		for (Variable variable : webApp.getVariables()) {
			String ref = variable.getProfile();
			if (ref != null) {
				// The reference splits at its first slash, e.g. Theme/color gives set Theme and
				// entry color; the set's profile is resolved again for each variable.
				int slash = ref.indexOf('/');
				ProfileValue value = getProfile(req, storage, modelName, profileName, ref.substring(0, slash))
						.getValue(ref.substring(slash + 1));
				// An entry missing from the profile stores null, which getVariable replaces with
				// the variable's default for an unshared variable.
				instance.setValue(variable.getName(), value != null ? value.getData() : null);
			}
		}
		return instance;
	}

	/*
	 * The profile of the set for a new instance: the explicit profile named for the set in
	 * the profile name (set!profile$set2!profile2); else the set's values in the session map
	 * of the portlet's preferences; else the one the set's selection handler selects (none
	 * declared: the given profile name if the set has it, else Default).
	 */
	private static Profile getProfile(HttpServletRequest req, ProfileSetStorageManager storage, String modelName,
			String profileName, String setName) {
		ProfileSet profileSet = storage.getProfileSet(setName, "Default");
		// A set that storage cannot find fails instance creation.
		if (profileSet == null) {
			throw new WebAppRuntimeException("Profile set " + setName + " of model " + modelName + " does not exist");
		}
		String selected = null;
		// A profile name containing ! lists explicit choices; for set Theme and name
		// Theme!Dark$Lang!en the loop selects Dark, and a later match for the same set wins.
		if (profileName != null && profileName.indexOf('!') != -1) {
			for (String explicit : StringUtil.tokenize(profileName, "$", false)) {
				if (explicit.startsWith(setName + "!")) {
					selected = explicit.substring(setName.length() + 1);
				}
			}
			// Cleared so the selection handler and the Default fallback never take the explicit
			// list as a profile name.
			profileName = null;
		}
		Map custom = (Map) req.getSession().getAttribute("valvatia.profiles.custome.value.map");
		// A session-supplied set replaces the stored set and uses its Default profile, but only
		// when no explicit choice was made.
		if (selected == null && custom != null && custom.get(setName) instanceof ProfileSet) {
			profileSet = (ProfileSet) custom.get(setName);
			selected = "Default";
		}
		if (selected == null) {
			SelectionHandlerBase handler = profileSet.getSelectionHandler();
			if (handler != null) {
				selected = handler.selectProfile(req, profileSet, modelName, profileName, null);
			} else {
				selected = profileName != null && profileSet.getProfile(profileName) != null ? profileName : "Default";
			}
		}
		// Values are computed on whichever set was chosen, before its profile is looked up.
		profileSet.calculateProfileValues();
		Profile profile = profileSet.getProfile(selected);
		// A selected name missing from the set falls back to the Default profile.
		return profile != null ? profile : profileSet.getProfile("Default");
	}

	private String getCurrentPage(WebAppAccess wa) {
		NavigationStateHandler nsh = getNavigationStateHandler(wa);
		String page = nsh != null ? nsh.getCurrentPage(wa.getInstanceData()) : null;
		// The handler's page wins; a null from it falls back to the page kept in the instance.
		return page != null ? page : wa.getInstanceData().getCurrentPage();
	}

	private void setCurrentPage(WebAppAccess wa, String page) {
		NavigationStateHandler nsh = getNavigationStateHandler(wa);
		// When a handler exists only it is written, so the instance's own page keeps its old
		// value.
		if (nsh != null) {
			nsh.setCurrentPage(wa.getInstanceData(), page);
		} else {
			wa.getInstanceData().setCurrentPage(page);
		}
	}

	private NavigationStateHandler getNavigationStateHandler(WebAppAccess wa) {
		return (NavigationStateHandler) wa.getHttpServletRequest().getAttribute("valvatia.NavigationStateHandler");
	}

	// publishes the variable named by the action's publish attribute when its wires are active
	private void publish(WebAppAccess wa, WebApp.Part action) {
		String name = action.get("publish");
		PropertyBrokerManager manager = (PropertyBrokerManager) wa.getHttpServletRequest()
				.getAttribute("wpf.property.broker.manager");
		// Publishing needs a publish name, a broker manager in the request and active wires for
		// that name and namespace. The value is read after the action's method ran, so it carries
		// that method's changes.
		if (name != null && manager != null && manager.areWiresActive(action.get("namespace"), name)) {
			manager.setEvent(wa, name, action.get("namespace"), wa.getVariable(name));
		}
	}

	private void writePage(WebAppAccess wa, WebApp.Part page) throws IOException {
		HttpServletRequest req = wa.getHttpServletRequest();
		HttpServletResponse res = wa.getHttpServletResponse();
		// Page content comes from the first present of jsp (included through the request
		// dispatcher), method (its result's toString, nothing for null) and the template text.
		if (page.get("jsp") != null) {
			try {
				req.getRequestDispatcher(page.get("jsp")).include(req, res);
			} catch (ServletException e) {
				throw new WebAppRuntimeException(e);
			}
		} else if (page.get("method") != null) {
			Object result = invoke(page.get("method"), wa, new Object[0]);
			if (result != null) {
				res.getWriter().write(result.toString());
			}
		} else {
			res.getWriter().write(evaluate(wa, page.getText()));
		}
	}

	/*
	 * Replaces the placeholders of the template with their HTML-escaped values.
	 */
	private String evaluate(WebAppAccess wa, String template) {
		HttpServletRequest req = wa.getHttpServletRequest();
		StringBuffer sb = new StringBuffer();
		Matcher m = WebAppUtils.PLACEHOLDER.matcher(template);
		while (m.find()) {
			String kind = m.group(1);
			String name = m.group(2);
			// Starts as the whole match, so an unknown kind such as ${Foo/x} is written back as
			// its own escaped text.
			Object value = m.group();
			if ("Variables".equals(kind)) {
				value = wa.getVariable(name);
			} else if ("URL".equals(kind) || "AjaxURL".equals(kind)) {
				// AjaxURL prefers the partial-refresh mapper and falls back to the plain URLMapper
				// when the request lacks it; URL always uses the plain one, and one of them must
				// be in the request.
				URLMapper mapper = (URLMapper) req.getAttribute("valvatia.PartialPageRefreshURLMapper");
				if (mapper == null || "URL".equals(kind)) {
					mapper = (URLMapper) req.getAttribute("valvatia.URLMapper");
				}
				value = mapper.getURL(wa.getWebApp().getModelName(), name, null, null);
			} else if ("User".equals(kind)) {
				UserInfo userInfo = UserInfoHandlerFactory.getUserInfo(req);
				// Without user info a User placeholder renders as empty text.
				value = userInfo != null ? userInfo.getAttribute(name) : null;
			}
			// quoteReplacement keeps $ and backslashes in values literal; a value of $5 would
			// otherwise be read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(WebAppUtils.escapeHTML(value == null ? "" : value.toString())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/*
	 * Calls the model method "package.Class.method", a static Object m(WebAppAccess, Object[]).
	 */
	private static Object invoke(String method, WebAppAccess wa, Object[] args) {
		// A part without a method attribute does nothing and yields null.
		if (method == null) {
			return null;
		}
		// Splits at the last dot, e.g. pkg.Cart.add gives class pkg.Cart and method add, which
		// must be public static with parameters WebAppAccess and Object[].
		int dot = method.lastIndexOf('.');
		try {
			Method m = Class.forName(method.substring(0, dot), true, WebAppRunner.class.getClassLoader())
					.getMethod(method.substring(dot + 1), WebAppAccess.class, Object[].class);
			return m.invoke(null, wa, args);
		} catch (InvocationTargetException e) {
			// The model method's own runtime exceptions propagate unchanged and checked ones are
			// wrapped; reflection failures, such as a missing class or method, are wrapped below.
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new WebAppRuntimeException(cause);
		} catch (Exception e) {
			throw new WebAppRuntimeException(e);
		}
	}
}
