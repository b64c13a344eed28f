package com.valvatia.adapters;

/**
 * Marks the classes of the portlet adapters.
 */
public interface PortletConstants {
}
