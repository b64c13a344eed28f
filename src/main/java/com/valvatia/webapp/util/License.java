package com.valvatia.webapp.util;

/**
 * A factory licence, as LicenseUtils verified it.
 */
public final class License {

	private final String licenseType;

	License(String licenseType) {
		this.licenseType = licenseType;
	}

	public String getLicenseType() {
		return licenseType;
	}
}
