// Stand-in for WebSphere Portal: the portlet and portal state manager services. Not IBM's code.
package websphere.standin;

import com.ibm.portal.state.PortletStateManager;
import com.ibm.portal.state.exceptions.StateManagerException;
import com.ibm.portal.state.service.PortalStateManagerServiceHome;
import com.ibm.portal.state.service.PortletStateManagerService;
import com.ibm.portal.state.service.StateManagerService;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request's state manager: base /wps/myportal when the request has a remote user, else /wps/portal;
 * page from the request as StandinNavigation tells.
 */
public class StandinStateManagerService implements PortletStateManagerService, PortalStateManagerServiceHome {

	public PortletStateManager getPortletStateManager(PortletRequest request, PortletResponse response)
			throws StateManagerException {
		if (request == null || response == null) {
			throw new StateManagerException("a state manager needs the request and the response");
		}
		return manager(request.getRemoteUser(), request.getAttribute(StandinNavigation.PAGE_ATTRIBUTE));
	}

	public StateManagerService getPortalStateManagerService(HttpServletRequest request, HttpServletResponse response)
			throws StateManagerException {
		if (request == null || response == null) {
			throw new StateManagerException("a state manager needs the request and the response");
		}
		return manager(request.getRemoteUser(), request.getAttribute(StandinNavigation.PAGE_ATTRIBUTE));
	}

	private static StandinStateManager manager(String remoteUser, Object page) throws StateManagerException {
		try {
			return new StandinStateManager(remoteUser == null ? "/wps/portal" : "/wps/myportal", StandinNavigation.page(page));
		} catch (IllegalStateException e) {
			throw new StateManagerException(e.getMessage(), e);
		}
	}
}
