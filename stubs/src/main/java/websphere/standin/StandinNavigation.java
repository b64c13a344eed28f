// Stand-in for WebSphere Portal: the current page and portlet window of a request. Not IBM's code.
package websphere.standin;

import com.ibm.portal.ObjectID;
import com.ibm.portal.navigation.NavigationNode;
import com.ibm.portal.navigation.NavigationSelectionModel;
import com.ibm.portal.portlet.service.model.NavigationSelectionModelProvider;
import com.ibm.portal.portlet.service.model.PortletModelProvider;
import com.ibm.portal.portletmodel.PortletWindow;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;

/**
 * The current page of a request is named by its attribute {@value #PAGE_ATTRIBUTE} (a page name, e.g. Home),
 * else it is the directory's home.page; its id is page:&lt;name&gt;. The current portlet window is the request's
 * window id (PortletRequest.getWindowID()); its id is window:&lt;window id&gt;.
 */
public class StandinNavigation implements NavigationSelectionModelProvider, PortletModelProvider {

	public static final String PAGE_ATTRIBUTE = "websphere.standin.page";

	/** The page named by a request's attribute value, else the directory's home page. */
	static StandinObjectID page(Object attributeValue) {
		String name = attributeValue == null ? Directory.current().homePage() : attributeValue.toString();
		if (name == null || name.length() == 0) {
			throw new IllegalStateException("the request names no page (request attribute " + PAGE_ATTRIBUTE
					+ ") and the stand-in directory has no home.page");
		}
		return new StandinObjectID(StandinObjectID.PAGE, name);
	}

	public NavigationSelectionModel getNavigationSelectionModel(PortletRequest request, PortletResponse response) {
		final ObjectID page = page(request.getAttribute(PAGE_ATTRIBUTE));
		final NavigationNode node = new NavigationNode() {
			public ObjectID getObjectID() {
				return page;
			}
		};
		return new NavigationSelectionModel() {
			public Object getSelectedNode() {
				return node;
			}
		};
	}

	public PortletWindow getCurrentPortletWindow(PortletRequest request) {
		String windowId = request.getWindowID();
		if (windowId == null || windowId.length() == 0) {
			throw new IllegalStateException("the request has no window id");
		}
		final ObjectID window = new StandinObjectID(StandinObjectID.WINDOW, windowId);
		return new PortletWindow() {
			public ObjectID getObjectID() {
				return window;
			}
		};
	}
}
