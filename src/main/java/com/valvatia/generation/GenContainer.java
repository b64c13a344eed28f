package com.valvatia.generation;

import com.valvatia.webapp.WebApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of generating a model: the WebApp made so far and the generation errors.
 */
public class GenContainer {

	private final WebApp webApp;
	private final List<String> errors = new ArrayList<String>();

	public GenContainer(WebApp webApp) {
		this.webApp = webApp;
	}

	public WebApp getWebApp() {
		return webApp;
	}

	public List<String> getErrors() {
		return errors;
	}

	public void addError(String error) {
		errors.add(error);
	}
}
