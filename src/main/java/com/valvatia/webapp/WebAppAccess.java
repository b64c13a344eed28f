package com.valvatia.webapp;

import com.valvatia.builders.webapp.methods.VariableDataStore;
import com.valvatia.webapp.engine.WebAppInstanceData;
import com.valvatia.webapp.engine.WebAppRunner;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What model code sees of a model instance in a request: the model, its
 * variable values, linked models, the request and its inputs.
 */
public class WebAppAccess {

	private final WebAppInstanceData instance;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final RequestInputs requestInputs;

	public WebAppAccess(WebAppInstanceData instance, HttpServletRequest request, HttpServletResponse response,
			RequestInputs requestInputs) {
		this.instance = instance;
		this.request = request;
		this.response = response;
		this.requestInputs = requestInputs;
	}

	public WebAppInstanceData getInstanceData() {
		return instance;
	}

	public WebApp getWebApp() {
		return instance.getWebApp();
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public HttpServletResponse getHttpServletResponse() {
		return response;
	}

	public RequestInputs getRequestInputs() {
		return requestInputs;
	}

	/**
	 * @return the instance of the linked model, made on first use; null when the model has no such link
	 */
	public WebAppAccess getLinkedModelInstance(String name) {
		for (Iterator i = getWebApp().getLinkedModels(); i.hasNext();) {
			LinkedModel linkedModel = (LinkedModel) i.next();
			if (linkedModel.getName().equals(name)) {
				WebAppInstanceData child = instance.getLinkedInstance(name);
				if (child == null) {
					child = WebAppRunner.createInstance(request, linkedModel.getModel(), null);
					instance.setLinkedInstance(name, child);
				}
				return new WebAppAccess(child, request, response, requestInputs);
			}
		}
		return null;
	}

	public Object getVariable(String name) {
		Variable variable = getWebApp().getVariable(name);
		VariableDataStore store = getDataStore(variable);
		Object value = store != null ? store.getValue(this, name) : instance.getValue(name);
		return value == null && variable != null ? variable.getValue() : value;
	}

	public void setVariable(String name, Object value) {
		VariableDataStore store = getDataStore(getWebApp().getVariable(name));
		if (store != null) {
			store.setValue(this, name, value);
		} else {
			instance.setValue(name, value);
		}
	}

	// the store of a shared variable, or null
	private VariableDataStore getDataStore(Variable variable) {
		return variable != null && variable.isShared()
				? (VariableDataStore) request.getAttribute("valvatia.variable.data.store") : null;
	}
}
