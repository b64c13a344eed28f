// Stand-in for WebSphere Portal: the home of one portlet service, bound in JNDI as portletservice/<service interface>. Not IBM's code.
package websphere.standin;

import com.ibm.portal.portlet.service.PortletServiceHome;

public class StandinServiceHome implements PortletServiceHome {

	private final Class<?> serviceClass;
	private final Object service;

	StandinServiceHome(Class<?> serviceClass, Object service) {
		this.serviceClass = serviceClass;
		this.service = service;
	}

	/** The service, when asked for its interface (or a supertype of it). */
	public Object getPortletService(Class<?> requested) {
		if (requested == null || !requested.isAssignableFrom(serviceClass)) {
			throw new IllegalArgumentException("this home serves " + serviceClass.getName() + ", not " + requested);
		}
		return service;
	}
}
