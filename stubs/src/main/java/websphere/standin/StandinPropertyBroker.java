// Stand-in for WebSphere Portal: the property broker, answering from the wires of the stand-in's directory file. Not IBM's code.
package websphere.standin;

import com.ibm.portal.propertybroker.service.AccessFailedException;
import com.ibm.portal.propertybroker.service.PropertyBrokerService;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/** A property's wires are active iff the directory's wires list names the property. */
public class StandinPropertyBroker implements PropertyBrokerService {

	public boolean areWiresActive(PortletRequest request, String propertyName) throws AccessFailedException {
		if (request == null) {
			throw new AccessFailedException("the property broker needs the portlet request");
		}
		return Directory.current().hasWire(propertyName);
	}

	public boolean areWiresActive(PortletRequest request, PortletResponse response, String propertyName)
			throws AccessFailedException {
		if (response == null) {
			throw new AccessFailedException("the property broker needs the portlet response");
		}
		return areWiresActive(request, propertyName);
	}
}
