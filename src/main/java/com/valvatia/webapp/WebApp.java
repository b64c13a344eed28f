package com.valvatia.webapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A generated model: its variables, pages, actions, events, linked models and properties.
 */
public class WebApp implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String modelName;
	private final Map<String, Variable> variables = new LinkedHashMap<String, Variable>();
	private final Map<String, Part> pages = new LinkedHashMap<String, Part>();
	private final Map<String, Part> actions = new HashMap<String, Part>();
	private final Map<String, Part> events = new HashMap<String, Part>();
	private final List<LinkedModel> linkedModels = new ArrayList<LinkedModel>();
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public WebApp(String modelName) {
		this.modelName = modelName;
	}

	public String getModelName() {
		return modelName;
	}

	public Variable getVariable(String name) {
		return variables.get(name);
	}

	public Collection<Variable> getVariables() {
		return variables.values();
	}

	public void addVariable(Variable variable) {
		variables.put(variable.getName(), variable);
	}

	public Part getPage(String name) {
		return pages.get(name);
	}

	/**
	 * @return the name of the first page, or null when the model has no page
	 */
	public String getStartPage() {
		return pages.isEmpty() ? null : pages.keySet().iterator().next();
	}

	public Part getAction(String name) {
		return actions.get(name);
	}

	public Part getEvent(String name) {
		return events.get(name);
	}

	/**
	 * @return the pages, actions and events
	 */
	public List<Part> getParts() {
		List<Part> parts = new ArrayList<Part>(pages.values());
		parts.addAll(actions.values());
		parts.addAll(events.values());
		return parts;
	}

	/**
	 * Adds a Page, Action or Event, by the kind of the part.
	 */
	public void addPart(Part part) {
		Map<String, Part> map = "Page".equals(part.getKind()) ? pages : "Action".equals(part.getKind()) ? actions : events;
		map.put(part.get("name"), part);
	}

	public Iterator getLinkedModels() {
		return linkedModels.iterator();
	}

	public void addLinkedModel(LinkedModel linkedModel) {
		linkedModels.add(linkedModel);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * A page, action or event of the model: its attributes and, for a page, its template.
	 */
	public static class Part implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String kind;
		private final Map<String, String> attributes;
		private final String text;

		public Part(String kind, Map<String, String> attributes, String text) {
			this.kind = kind;
			this.attributes = attributes;
			this.text = text;
		}

		public String getKind() {
			return kind;
		}

		public String get(String attribute) {
			return attributes.get(attribute);
		}

		public String getText() {
			return text;
		}
	}
}
