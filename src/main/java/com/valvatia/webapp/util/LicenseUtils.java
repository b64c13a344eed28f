package com.valvatia.webapp.util;

/**
 * Verifies the factory licence. No licence is installed with this product, so
 * every deployment runs under the trial licence.
 */
public class LicenseUtils {

	public static License verifyFactoryLicense() {
		return new License("trial");
	}
}
