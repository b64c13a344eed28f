package com.valvatia.webapp.engine;

/**
 * Keeps the current page of model instances; the engine uses the one in the
 * request attribute valvatia.NavigationStateHandler, when there is one.
 */
public interface NavigationStateHandler {

	String getCurrentPage(WebAppInstanceData inst);

	void setCurrentPage(WebAppInstanceData inst, String currentPage);
}
