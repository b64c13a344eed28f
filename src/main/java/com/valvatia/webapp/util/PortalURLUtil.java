package com.valvatia.webapp.util;

/**
 * Holds the portal URL generator of the portal the application runs in.
 */
public class PortalURLUtil {

	private static volatile IPortalURLGenerator portalURLGenerator;

	public static void setPortalURLGenerator(IPortalURLGenerator generator) {
		portalURLGenerator = generator;
	}

	/**
	 * Reader for models.
	 * @return the registered generator, or null outside a portal that has one
	 */
	public static IPortalURLGenerator getPortalURLGenerator() {
		return portalURLGenerator;
	}
}
