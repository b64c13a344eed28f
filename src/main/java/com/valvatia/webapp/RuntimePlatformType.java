package com.valvatia.webapp;

/**
 * The kinds of platform a model runs on.
 */
public class RuntimePlatformType {

	public static final String PORTLET_PLATFORM_TYPE = "portlet";
}
