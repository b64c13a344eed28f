// Stand-in for WebSphere Portal: the state manager of one request (URL factory, accessor factories). Not IBM's code.
package websphere.standin;

import com.ibm.portal.state.EngineURL;
import com.ibm.portal.state.PortletStateManager;
import com.ibm.portal.state.StateHolderController;
import com.ibm.portal.state.URLFactory;
import com.ibm.portal.state.accessors.portlet.PortletTargetAccessorController;
import com.ibm.portal.state.exceptions.StateException;

/** Makes URLs whose state starts from the request's base and page (see StandinState). */
final class StandinStateManager implements PortletStateManager {

	private final String base;
	private final StandinObjectID page;
	private boolean disposed;

	StandinStateManager(String base, StandinObjectID page) {
		this.base = base;
		this.page = page;
	}

	public URLFactory getURLFactory() {
		open();
		return new URLFactory() {
			private boolean factoryDisposed;

			public EngineURL newURL(Object context) {
				open();
				if (factoryDisposed) {
					throw new IllegalStateException("the URL factory was disposed");
				}
				if (context != null) {
					throw new IllegalArgumentException("the stand-in makes URLs from the request's state only: " + context);
				}
				return new StandinURL(new StandinState(base, page));
			}

			public void dispose() {
				factoryDisposed = true;
			}
		};
	}

	public Object getAccessorFactory(Class<?> factoryClass) throws StateException {
		open();
		if (factoryClass == null || !factoryClass.isInterface() || !factoryClass.isInstance(StandinAccessors.INSTANCE)) {
			throw new StateException("the stand-in has no accessor factory " + factoryClass);
		}
		return StandinAccessors.INSTANCE;
	}

	public PortletTargetAccessorController getPortletTargetAccessorController(StateHolderController state) {
		open();
		return StandinAccessors.INSTANCE.getPortletTargetAccessorController(state);
	}

	public void dispose() {
		disposed = true;
	}

	private void open() {
		if (disposed) {
			throw new IllegalStateException("the state manager was disposed");
		}
	}
}
