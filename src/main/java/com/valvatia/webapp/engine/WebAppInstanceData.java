/*
 * Holds the session state of one model instance: a random UUID id, the model, its current page,
 * variable values by name, and the child instances of linked models by link name. WebAppAccess
 * keeps unshared variable values and lazily made linked instances here, and WebAppRunner reads and
 * writes the current page when the request has no NavigationStateHandler.
 */
package com.valvatia.webapp.engine;

import com.valvatia.webapp.WebApp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A model instance: its id, model, current page, variable values and the
 * instances of its linked models.
 */
public class WebAppInstanceData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String instanceID = UUID.randomUUID().toString();
	private final WebApp webApp;
	private String currentPage;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Map<String, WebAppInstanceData> linkedInstances = new HashMap<String, WebAppInstanceData>();

	public WebAppInstanceData(WebApp webApp) {
		this.webApp = webApp;
		// The first page declared in the model, or null when the model has no page.
		this.currentPage = webApp.getStartPage();
	}

	public String getInstanceID() {
		return instanceID;
	}

	public WebApp getWebApp() {
		return webApp;
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(String currentPage) {
		this.currentPage = currentPage;
	}

	public Object getValue(String name) {
		return values.get(name);
	}

	public void setValue(String name, Object value) {
		values.put(name, value);
	}

	public WebAppInstanceData getLinkedInstance(String name) {
		return linkedInstances.get(name);
	}

	public void setLinkedInstance(String name, WebAppInstanceData instance) {
		linkedInstances.put(name, instance);
	}
}
