// Stand-in for WebSphere Portal: the JNDI initial context factory that serves the stand-in's services. Not IBM's code.
package websphere.standin;

import com.ibm.portal.portlet.service.credentialvault.CredentialVaultService;
import com.ibm.portal.portlet.service.model.NavigationSelectionModelProvider;
import com.ibm.portal.portlet.service.model.PortletModelProvider;
import com.ibm.portal.propertybroker.service.PropertyBrokerService;
import com.ibm.portal.state.service.PortletStateManagerService;
import com.ibm.portal.um.portletservice.PumaHome;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Chosen with -Djava.naming.factory.initial=websphere.standin.StandinContextFactory. Its contexts serve
 * portletservice/&lt;service interface name&gt; (a PortletServiceHome) for PumaHome, CredentialVaultService,
 * PropertyBrokerService, PortletStateManagerService, PortletModelProvider and NavigationSelectionModelProvider,
 * portal:service/Identification and portal:service/state/PortalStateManager. The services, and so the
 * credential vault's slots, are made once per class loader.
 */
public class StandinContextFactory implements InitialContextFactory {

	private static final Map<String, Object> NAMES = names();

	private static Map<String, Object> names() {
		Map<String, Object> names = new HashMap<String, Object>();
		StandinStateManagerService stateManagers = new StandinStateManagerService();
		StandinNavigation navigation = new StandinNavigation();
		service(names, PumaHome.class, new StandinPuma());
		service(names, CredentialVaultService.class, new StandinCredentialVault());
		service(names, PropertyBrokerService.class, new StandinPropertyBroker());
		service(names, PortletStateManagerService.class, stateManagers);
		service(names, PortletModelProvider.class, navigation);
		service(names, NavigationSelectionModelProvider.class, navigation);
		names.put("portal:service/Identification", new StandinIdentification());
		names.put("portal:service/state/PortalStateManager", stateManagers);
		return Collections.unmodifiableMap(names);
	}

	private static void service(Map<String, Object> names, Class<?> serviceClass, Object service) {
		names.put("portletservice/" + serviceClass.getName(), new StandinServiceHome(serviceClass, service));
	}

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return new StandinContext();
	}

	/** Looks names up; the other operations are unsupported. */
	private static final class StandinContext extends UnsupportedContext {

		@Override
		public Object lookup(String name) throws NamingException {
			Object bound = NAMES.get(name);
			if (bound == null) {
				throw new NameNotFoundException("the WebSphere Portal stand-in has no " + name);
			}
			return bound;
		}

		@Override
		public void close() {
		}
	}
}
