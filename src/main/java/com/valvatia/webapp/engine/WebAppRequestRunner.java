package com.valvatia.webapp.engine;

import com.valvatia.webapp.WebAppAccess;

/**
 * A model instance ready to run in a request.
 */
public class WebAppRequestRunner {

	private final WebAppAccess webAppAccess;

	public WebAppRequestRunner(WebAppAccess webAppAccess) {
		this.webAppAccess = webAppAccess;
	}

	public WebAppAccess getWebAppAccess() {
		return webAppAccess;
	}
}
