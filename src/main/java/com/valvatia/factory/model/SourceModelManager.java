package com.valvatia.factory.model;

/**
 * Names of source models.
 */
public class SourceModelManager {

	/**
	 * @return the model id in its clean form: forward slashes, no leading slash, no .model suffix
	 */
	public static String cleanUpModelID(String modelID) {
		String id = modelID.trim().replace('\\', '/');
		while (id.startsWith("/")) {
			id = id.substring(1);
		}
		if (id.endsWith(".model")) {
			id = id.substring(0, id.length() - ".model".length());
		}
		return id;
	}
}
