package com.valvatia.webapp.util;

/**
 * Maps model actions to the URLs that run them in the container.
 */
public interface URLMapper {

	/**
	 * @param httpChoice "http", "https" or null for the scheme of the current request
	 * @return a URL that runs the action of the model
	 */
	String getURL(String modelName, String actionName, String profileName, String httpChoice);

	/**
	 * @return true if the URLs render the action's page but keep the current page
	 */
	boolean getKeepCurrentPage();
}
