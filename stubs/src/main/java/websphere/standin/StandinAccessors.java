// Stand-in for WebSphere Portal: the accessor factories and controllers that change a URL's state. Not IBM's code.
package websphere.standin;

import com.ibm.portal.ObjectID;
import com.ibm.portal.state.StateHolderController;
import com.ibm.portal.state.accessors.portlet.PortletAccessorController;
import com.ibm.portal.state.accessors.portlet.PortletAccessorFactory;
import com.ibm.portal.state.accessors.portlet.PortletTargetAccessorController;
import com.ibm.portal.state.accessors.portlet.PortletTargetAccessorFactory;
import com.ibm.portal.state.accessors.selection.SelectionAccessorController;
import com.ibm.portal.state.accessors.selection.SelectionAccessorFactory;
import com.ibm.portal.state.accessors.solo.SoloAccessorController;
import com.ibm.portal.state.accessors.solo.SoloAccessorFactory;
import com.ibm.portal.state.accessors.statepartition.StatePartitionAccessorController;
import com.ibm.portal.state.accessors.statepartition.StatePartitionAccessorFactory;

import java.util.Map;

import javax.portlet.PortletMode;
import javax.portlet.WindowState;

/** All accessor factories of the stand-in; each controller changes the StandinState it was made for. */
final class StandinAccessors implements SelectionAccessorFactory, PortletAccessorFactory, PortletTargetAccessorFactory,
		SoloAccessorFactory, StatePartitionAccessorFactory {

	static final StandinAccessors INSTANCE = new StandinAccessors();

	private static StandinState state(StateHolderController state) {
		if (!(state instanceof StandinState)) {
			throw new IllegalArgumentException("not the state of a stand-in URL: " + state);
		}
		return (StandinState) state;
	}

	public SelectionAccessorController getSelectionAccessorController(StateHolderController state) {
		return new Selection(state(state));
	}

	public PortletAccessorController getPortletAccessorController(ObjectID window, StateHolderController state) {
		return new Portlet(state(state).portlet(StandinObjectID.of(window, StandinObjectID.WINDOW)));
	}

	public PortletTargetAccessorController getPortletTargetAccessorController(StateHolderController state) {
		return new Target(state(state));
	}

	public void removePortletTarget(StateHolderController state) {
		state(state).target = null;
		state(state).action = false;
	}

	public SoloAccessorController getSoloAccessorController(StateHolderController state) {
		return new Solo(state(state));
	}

	public StatePartitionAccessorController getStatePartitionAccessorController(StateHolderController state) {
		return new Partition(state(state));
	}

	private abstract static class Controller {
		private boolean disposed;

		void open() {
			if (disposed) {
				throw new IllegalStateException("the accessor controller was disposed");
			}
		}

		public void dispose() {
			disposed = true;
		}
	}

	private static final class Selection extends Controller implements SelectionAccessorController {
		private final StandinState state;

		Selection(StandinState state) {
			this.state = state;
		}

		public ObjectID getSelection() {
			open();
			return state.selection;
		}

		public void setSelection(ObjectID page) {
			open();
			state.selection = StandinObjectID.of(page, StandinObjectID.PAGE);
		}

		public void setSelectionMapping(ObjectID page, ObjectID window) {
			open();
			state.mappings.put(StandinObjectID.of(page, StandinObjectID.PAGE), StandinObjectID.of(window, StandinObjectID.WINDOW));
		}
	}

	private static final class Portlet extends Controller implements PortletAccessorController {
		private final StandinState.Portlet portlet;

		Portlet(StandinState.Portlet portlet) {
			this.portlet = portlet;
		}

		public void setPortletMode(PortletMode mode) {
			open();
			portlet.mode = mode;
		}

		public void setWindowState(WindowState state) {
			open();
			portlet.windowState = state;
		}

		public Map<String, String[]> getParameters() {
			open();
			return portlet.parameters;
		}
	}

	private static final class Target extends Controller implements PortletTargetAccessorController {
		private final StandinState state;

		Target(StandinState state) {
			this.state = state;
		}

		public void setActionTarget(ObjectID window) {
			open();
			state.target = StandinObjectID.of(window, StandinObjectID.WINDOW);
			state.action = true;
		}

		public void setRenderTarget(ObjectID window) {
			open();
			state.target = StandinObjectID.of(window, StandinObjectID.WINDOW);
			state.action = false;
		}
	}

	private static final class Solo extends Controller implements SoloAccessorController {
		private final StandinState state;

		Solo(StandinState state) {
			this.state = state;
		}

		public void setSoloPortlet(ObjectID window) {
			open();
			state.solo = StandinObjectID.of(window, StandinObjectID.WINDOW);
		}
	}

	private static final class Partition extends Controller implements StatePartitionAccessorController {
		private final StandinState state;

		Partition(StandinState state) {
			this.state = state;
		}

		public void includeStatePartitionId() {
			open();
			state.newPartition = true;
		}
	}
}
