/*
 * Built from a DOM element whose child elements are actions and whose grandchildren are their
 * parameters. The constructor fills the action list in document order, and getC2AInfo fetches an
 * instance stored on the WebApp under this class's name. Lookups by action name scan that list.
 */
package com.valvatia.builders.webapp.adapters.methods;

import com.valvatia.webapp.WebApp;
import com.valvatia.webapp.engine.WebAppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The click-to-action and event settings of a model (its &lt;C2A&gt;): the model
 * events that take a typed input and give an output.
 */
public class C2AInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<ActionInfo> actions = new ArrayList<ActionInfo>();

	public C2AInfo(Element element) {
		name = element.getAttribute("name");
		// Every child element of the root becomes an action, whatever its tag name.
		for (Element action : WebAppUtils.getChildElements(element)) {
			ActionInfo actionInfo = new ActionInfo(action.getAttribute("name"));
			for (Element param : WebAppUtils.getChildElements(action)) {
				ParameterInfo parameterInfo = new ParameterInfo(param.getAttribute("name"),
						WebAppUtils.getAttribute(param, "type"), WebAppUtils.getAttribute(param, "namespace"));
				// Only a tag named exactly "Input" becomes the input, and any other tag, such as
				// "Output", becomes the output. If an action has two parameters of the same kind,
				// the later one replaces the earlier.
				if ("Input".equals(param.getTagName())) {
					actionInfo.inputParam = parameterInfo;
				} else {
					actionInfo.outputParam = parameterInfo;
				}
			}
			actions.add(actionInfo);
		}
	}

	/**
	 * @return the C2A settings of the model, or null when it has none
	 */
	public static C2AInfo getC2AInfo(WebApp webApp) {
		// The cast throws ClassCastException if another type is stored under this key.
		return (C2AInfo) webApp.getProperty(C2AInfo.class.getName());
	}

	public String getName() {
		return name;
	}

	public Iterator<ActionInfo> getActions() {
		return actions.iterator();
	}

	public ActionInfo getActionInfo(String actionName) {
		for (ActionInfo actionInfo : actions) {
			// Returns the first action with the name, so later actions with the same name are
			// never found, and a null name matches nothing.
			if (actionInfo.getActionName().equals(actionName)) {
				return actionInfo;
			}
		}
		return null;
	}

	public static class ActionInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String actionName;
		/**
		 * Stays null unless a parameter element matches, so an action without an Input child has
		 * no input parameter.
		 */
		private ParameterInfo inputParam;
		private ParameterInfo outputParam;

		ActionInfo(String actionName) {
			this.actionName = actionName;
		}

		public String getActionName() {
			return actionName;
		}

		public ParameterInfo getInputParam() {
			return inputParam;
		}

		public ParameterInfo getOutputParam() {
			return outputParam;
		}
	}

	public static class ParameterInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String name;
		private final String type;
		private final String namespace;

		ParameterInfo(String name, String type, String namespace) {
			this.name = name;
			this.type = type;
			this.namespace = namespace;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getNamespace() {
			return namespace;
		}
	}
}
