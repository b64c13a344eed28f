package com.valvatia.webapp.util;

/**
 * A portal URL could not be generated.
 */
public class PortalURLException extends Exception {

	private static final long serialVersionUID = 1L;

	public PortalURLException(Throwable cause) {
		super(cause);
	}
}
